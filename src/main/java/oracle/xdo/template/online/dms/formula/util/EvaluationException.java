package oracle.xdo.template.online.dms.formula.util;

import oracle.xdo.template.online.dms.formula.FormulaException;

/**
 * Thrown when a formula fails while it is evaluated; the message is passed in already formatted.
 */
public class EvaluationException extends FormulaException
{
  private static final long serialVersionUID = -6052735417356620471L;

  /**
   * The message is used exactly as given; nothing is formatted here.
   */
  public EvaluationException(final String message)
  {
    super(message);
  }
}

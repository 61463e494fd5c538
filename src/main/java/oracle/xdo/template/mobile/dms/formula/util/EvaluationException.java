package oracle.xdo.template.mobile.dms.formula.util;

import oracle.xdo.template.mobile.dms.formula.FormulaException;

/**
 * A formula that parsed but cannot be evaluated on the given values.
 */
public class EvaluationException extends FormulaException
{
  private static final long serialVersionUID = 1L;

  /**
   * The message is used as given; no bundle lookup happens here.
   */
  public EvaluationException(String message)
  {
    super(message);
  }
}

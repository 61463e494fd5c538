/*
 * Wraps only a message for FormulaException, giving this formula error its own type to catch.
 */
package oracle.xdo.template.online.dms.formula.util;

import oracle.xdo.template.online.dms.formula.FormulaException;

public class UnmatchedPairException extends FormulaException{
  private static final long serialVersionUID = -427816165847891001L;
    
  public UnmatchedPairException(final String message) {
    super(message);
  }
}

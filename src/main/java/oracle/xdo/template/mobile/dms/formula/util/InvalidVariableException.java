/*
 * Formula error about a variable; the constructor hands its prebuilt message to FormulaException
 * unchanged.
 */
package oracle.xdo.template.mobile.dms.formula.util;

import oracle.xdo.template.mobile.dms.formula.FormulaException;

public class InvalidVariableException extends FormulaException{
  private static final long serialVersionUID = 363391196144459028L;
    
  public InvalidVariableException(final String message) {
    super(message);
  }

}

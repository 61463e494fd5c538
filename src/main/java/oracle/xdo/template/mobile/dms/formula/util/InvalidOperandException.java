/*
 * Formula error about an operator's operands; its prebuilt message goes straight to
 * FormulaException.
 */
package oracle.xdo.template.mobile.dms.formula.util;

import oracle.xdo.template.mobile.dms.formula.FormulaException;

public class InvalidOperandException extends FormulaException{
  private static final long serialVersionUID = -2543465037262296353L;
    
  public InvalidOperandException(final String message) {
    super(message);
  }

}

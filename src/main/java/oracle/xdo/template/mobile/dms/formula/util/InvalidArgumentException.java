/*
 * Formula error that carries a ready-made message, which the constructor passes unchanged to
 * FormulaException.
 */
package oracle.xdo.template.mobile.dms.formula.util;

import oracle.xdo.template.mobile.dms.formula.FormulaException;

public class InvalidArgumentException extends FormulaException{
  private static final long serialVersionUID = 8702402390855508139L;

  public InvalidArgumentException(final String message) {
    super(message);
  }
}

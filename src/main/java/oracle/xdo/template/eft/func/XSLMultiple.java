/*
 * Produces multiplication for the machinery inherited from XSLAdd: XPath * over numberOf operands
 * normally, or an xdoxslt:multiple call on raw values in BigDecimal mode.
 */
package oracle.xdo.template.eft.func;

public class XSLMultiple extends XSLAdd {

  protected String makeExpression(SqlExpComponent first, SqlExpComponent second) {
    StringBuffer sb = new StringBuffer(100);
    if (!mBigDecimalMode)
      sb.append(numberOf(first)).append("*")
      .append(numberOf(second));
    else
      sb.append("xdoxslt:multiple(")
        .append(valueOf(first)).append(", ").append(valueOf(second))
        .append(")");

    return sb.toString();
  }

}

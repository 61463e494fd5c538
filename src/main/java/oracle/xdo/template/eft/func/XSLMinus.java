/*
 * Produces subtraction expressions for the machinery inherited from XSLAdd. The result is XPath
 * minus on numberOf operands, an xdoxslt:sub call on raw values in BigDecimal mode, or unary
 * negation when there is no first operand.
 */
package oracle.xdo.template.eft.func;

public class XSLMinus extends XSLAdd {

  protected String makeExpression(SqlExpComponent first, SqlExpComponent second) {
    StringBuffer sb = new StringBuffer(100);
    if (first != null && !mBigDecimalMode)
      sb.append(numberOf(first)).append("-")
      .append(numberOf(second));
    else if (first != null && mBigDecimalMode)
      sb.append("xdoxslt:sub(")
        .append(valueOf(first)).append(", ").append(valueOf(second))
        .append(")");
    else
      sb.append("-")
      .append(numberOf(second));

    return sb.toString();
  }

  /**
   * Date form: passes the date, the offset as a number, and the literal string '-' to
   * ora_format_date_offset, so the offset is subtracted.
   */
  protected String makeExpression1(SqlExpComponent first, SqlExpComponent second) {
    StringBuffer sb = new StringBuffer(100);
    sb.append("xdoxslt:")
        .append("ora_format_date_offset(")
        .append(valueOf(first)).append(",")
        .append(numberOf(second)).append(",string('-')")
        .append(")");

    return sb.toString();
  }
}

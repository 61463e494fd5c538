/*
 * Joins two operand values with XPath or, which gives true when either side is true.
 */
package oracle.xdo.template.eft.func;

public class XSLOr extends XSLEQ {

  protected String makeExpression(SqlExpComponent left, SqlExpComponent right) {
    StringBuffer sb = new StringBuffer(100);
    sb.append(valueOf(left)).append(" or ").append(valueOf(right));

    return sb.toString();
  }
}

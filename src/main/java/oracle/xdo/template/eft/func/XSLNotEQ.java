/*
 * Builds an XPath != test between two operand values, without the number() coercion that the
 * ordering comparisons apply.
 */
package oracle.xdo.template.eft.func;

public class XSLNotEQ extends XSLEQ {

  protected String makeExpression(SqlExpComponent left, SqlExpComponent right) {
    StringBuffer sb = new StringBuffer(100);
    sb.append(valueOf(left)).append("!=").append(valueOf(right));
    return sb.toString();
  }
}

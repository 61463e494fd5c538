/*
 * Builds an XPath test that is true when the operand's value differs from the empty string.
 */
package oracle.xdo.template.eft.func;

public class XSLIsNotNull extends XSLNot {
  protected String makeExpression(SqlExpComponent expr) {
    StringBuffer sb = new StringBuffer(100);
    sb.append( valueOf(expr) ).append("!=''");
    return sb.toString();
  }
}

/*
 * Emits XPath string-length over the operand converted by string(), which gives its character
 * count.
 */
package oracle.xdo.template.eft.func;

public class XSLLength extends XSLToChar {

  protected String makeExpression(SqlExpComponent expr) {
    StringBuffer sb = new StringBuffer(100);

    sb.append("string-length(string(").append(valueOf(expr)).append("))");

    return sb.toString();
  }
}

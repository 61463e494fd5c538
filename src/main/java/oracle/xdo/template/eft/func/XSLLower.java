/*
 * Lowercases the operand in pure XPath: translate() maps each ASCII uppercase letter to lowercase,
 * and other characters, accented ones included, pass through unchanged.
 */
package oracle.xdo.template.eft.func;

public class XSLLower extends XSLToChar {

  protected String makeExpression(SqlExpComponent expr) {
    StringBuffer sb = new StringBuffer(100);

    sb.append("translate(string(").append(valueOf(expr)).
       append("), 'ABCDEFGHIJKLMNOPQRSTUVWXYZ', 'abcdefghijklmnopqrstuvwxyz')");

    return sb.toString();
  }
}

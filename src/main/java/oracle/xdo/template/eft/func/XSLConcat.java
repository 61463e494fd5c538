/*
 * Reuses XSLAdd's creation path but emits an XPath concat of both operands as strings. A
 * date-typed first operand still takes XSLAdd's date-offset path.
 */
package oracle.xdo.template.eft.func;

public class XSLConcat extends XSLAdd {
  public XSLConcat() {
  }

  protected String makeExpression(SqlExpComponent v1, SqlExpComponent v2) {

    StringBuffer sb = new StringBuffer(100);
    sb.append("concat(string(").append(valueOf(v1)).append("),");
    sb.append("string(").append(valueOf(v2)).append("))");
    return sb.toString();
  }
}

/*
 * Reuses XSLMax with "<" as the aggregate comparison, so the running value keeps the smallest
 * value. The non-aggregate path emits xdoxslt min or minimum, and a single operand has no
 * date-specific variant.
 */
package oracle.xdo.template.eft.func;

public class XSLMin extends XSLMax {
  public XSLMin() {
    super("<");
  }

  protected String makeExpression(SqlExpComponent first, SqlExpComponent second) {
    StringBuffer sb = new StringBuffer(100);
    if (second != null)
      sb.append("xdoxslt:").append("min(").append( valueOf(first) ).append(",").append( valueOf(second) ).append(")");
    else
      sb.append("xdoxslt:").append("minimum(").append( valueOf(first) ).append(")");

    return sb.toString();
  }
}

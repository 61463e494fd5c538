/*
 * Passes the operand, together with the $_XDOCTX context, to the xdoxslt:normalize_string
 * extension and returns that call as the expression.
 */
package oracle.xdo.template.eft.func;

public class XSLNormalize extends XSLToChar {

  protected String makeExpression(SqlExpComponent expr) {
    StringBuffer sb = new StringBuffer(100);
    String exprValue = valueOf(expr);
		sb.append("xdoxslt:").append("normalize_string($").append("_XDOCTX").append(", ")
	    .append(exprValue).append(")");
    return sb.toString();
  }
}

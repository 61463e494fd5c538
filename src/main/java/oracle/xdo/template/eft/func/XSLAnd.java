/*
 * Emits the XPath and of two operands and inherits everything except the expression text from
 * XSLEQ.
 */
package oracle.xdo.template.eft.func;

public class XSLAnd extends XSLEQ
{

  protected String makeExpression(SqlExpComponent v1, SqlExpComponent v2) {
    StringBuffer sb = new StringBuffer(100);

    sb.append( valueOf(v1) ).append(" and ").append(valueOf(v2));

    return sb.toString();
  }

}

/*
 * Overrides XSLToChar's single-operand expression to emit the XPath ceiling of the operand
 * converted to a number.
 */
package oracle.xdo.template.eft.func;

public class XSLCeil extends XSLToChar
{

  protected String makeExpression (SqlExpComponent v1)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("ceiling(number(")
      .append( valueOf(v1) )
      .append("))");
      
    return sb.toString();
  }
}

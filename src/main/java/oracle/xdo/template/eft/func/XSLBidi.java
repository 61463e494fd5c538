/*
 * Overrides XSLToChar's single-operand expression so the operand is passed as a string to
 * xdoxslt:bidi.
 */
package oracle.xdo.template.eft.func;

public class XSLBidi extends XSLToChar
{

  protected String makeExpression (SqlExpComponent v1)
    {
    StringBuffer sb = new StringBuffer(100);
    sb.append("xdoxslt:")
                .append("bidi(string(")
                .append( valueOf(v1) )
                .append("))");

    return sb.toString();
  }
}

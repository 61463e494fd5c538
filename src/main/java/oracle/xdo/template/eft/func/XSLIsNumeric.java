/*
 * Wraps the operand in string() and passes it to the xdoxslt:is_numeric extension function, which
 * tests whether the text is numeric.
 */
package oracle.xdo.template.eft.func;

public class XSLIsNumeric extends XSLToChar {

  protected String makeExpression(SqlExpComponent expr) {
    StringBuffer sb = new StringBuffer(100);
    sb.append("xdoxslt:is_numeric(")
      .append("string(").append(valueOf(expr)).append("))");
    return sb.toString();
  }
}

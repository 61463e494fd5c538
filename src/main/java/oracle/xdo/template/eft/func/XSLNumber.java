/*
 * Converts the operand with plain XPath number() when its type code is 23, and through the
 * xdoxslt:number extension for any other type.
 */
package oracle.xdo.template.eft.func;

public class XSLNumber extends XSLToChar {

  protected String makeExpression(SqlExpComponent expr) {
    StringBuffer sb = new StringBuffer(100);
    int type = expr.getType();
    if( type == 23 )
      sb.append("number(").append(valueOf(expr)).append(")");
    else
      sb.append("xdoxslt:")
      .append("number(").append(valueOf(expr)).append(")");

    return sb.toString();
  }
}

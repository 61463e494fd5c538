/*
 * Reuses XSLToChar's argument handling but makes the one-argument form emit
 * xdoxslt:integer_part(v) instead of string(v).
 */
package oracle.xdo.template.eft.func;

/** 
 * to_integer
 */
public class XSLToInteger extends XSLToChar
{
  public XSLToInteger()
  {
  }

  protected String makeExpression(SqlExpComponent value)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("xdoxslt:").append("integer_part(").append(valueOf(value)).append(")");
    return sb.toString(); 
  }
}

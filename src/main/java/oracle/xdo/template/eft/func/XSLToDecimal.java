/*
 * Reuses XSLToChar's argument handling but makes the one-argument form emit
 * xdoxslt:decimal_part(v) instead of string(v).
 */
package oracle.xdo.template.eft.func;

/** 
 * to_decimal
 */
public class XSLToDecimal extends XSLToChar
{
  public XSLToDecimal()
  {
  }

  protected String makeExpression(SqlExpComponent value)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("xdoxslt:").append("decimal_part(").append(valueOf(value)).append(")");
    return sb.toString(); 
  }
}

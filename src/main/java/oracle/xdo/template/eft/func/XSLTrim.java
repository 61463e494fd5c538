/*
 * Makes the one-argument form emit normalize-space(v), which strips leading and trailing
 * whitespace and collapses inner runs to one space.
 */
package oracle.xdo.template.eft.func;

/** 
 * LRtrim
 */
public class XSLTrim extends XSLToChar
{
  public XSLTrim()
  {
  }

  protected String makeExpression(SqlExpComponent value)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("normalize-space(").append(valueOf(value)).append(")");
    return sb.toString(); 
  }
}

/*
 * Makes the one-argument form emit an XPath translate that maps a to z onto A to Z, so only ASCII
 * letters change case and every other character passes through unchanged.
 */
package oracle.xdo.template.eft.func;

/** 
 * upper: converts lowercase ASCII letters to uppercase
 */
public class XSLUpper extends XSLToChar
{

  public XSLUpper()
  {
  }

  protected String makeExpression(SqlExpComponent value)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("translate(string(").
       append(valueOf(value)).
       append("), 'abcdefghijklmnopqrstuvwxyz','ABCDEFGHIJKLMNOPQRSTUVWXYZ')");
    return sb.toString(); 
  }
}

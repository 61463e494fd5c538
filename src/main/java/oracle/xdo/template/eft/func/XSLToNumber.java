/*
 * Converts one argument to a number; the two-argument form stays XSLToChar's to_char call.
 */
package oracle.xdo.template.eft.func;

/** 
 * to_number function
 */
public class XSLToNumber extends XSLToChar
{
  public XSLToNumber()
  {
  }

  protected String makeExpression(SqlExpComponent value)
  {
    StringBuffer sb = new StringBuffer(100);
    int type = value.getType();
    // Components of type 23 get XPath's own number(v); every other type goes through
    // xdoxslt:to_number(v).
    if (type == 23)
    {
      sb.append("number(").append(valueOf(value)).append(")");
    }
    else
    {
      sb.append("xdoxslt:").append("to_number(").append(valueOf(value)).append(")");
    }
    return sb.toString(); 
  }
}

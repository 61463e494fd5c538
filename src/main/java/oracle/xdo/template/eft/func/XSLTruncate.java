package oracle.xdo.template.eft.func;

/** 
 * substring(name, 1, length)
 * When the second number is larger than its length, treat it as match
 */
public class XSLTruncate extends XSLAdd
{
  public XSLTruncate()
  {
  }

  protected String makeExpression(SqlExpComponent value, SqlExpComponent length)
  {
    StringBuffer sb = new StringBuffer(100);
    // XPath substring is 1-based, and a length past the end yields the whole string, e.g. 'abc'
    // with 10 gives 'abc'.
    sb.append("substring(string(").append(valueOf(value)).append("),1, number(").append(valueOf(length)).append("))");
    return sb.toString(); 
  }
}

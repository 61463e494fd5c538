package oracle.xdo.template.eft.def;

/**
 * Base of the definitions of an eText template (sequences, levels, concatenations, variables):
 * a named value kept at run time in the context variables of the generation ($_XDOCTX).
 */
public class EFTDefinition
{
  protected String mName;

  public EFTDefinition(String name)
  {
    mName = name;
  }

  public String getName()
  {
    return mName;
  }

  /**
   * The XPath expression reading the context variable name.
   */
  public static String getGVString(String name)
  {
    // Example: getGVString("SEQ1") gives xdoxslt:get_variable($_XDOCTX, 'SEQ1').
    StringBuffer sb = new StringBuffer(50);
    sb.append("xdoxslt:get_variable($_XDOCTX, '").append(name).append("')");
    return sb.toString();
  }

  /**
   * The XPath expression storing the value of expr in the context variable name.
   */
  public static String getSVString(String name, String expr)
  {
    StringBuffer sb = new StringBuffer(60 + expr.length());
    // Example: getSVString("N", "1") gives xdoxslt:set_variable($_XDOCTX, 'N', 1).
    sb.append("xdoxslt:set_variable($_XDOCTX, '").append(name).append("', ").append(expr).append(")");
    return sb.toString();
  }
}

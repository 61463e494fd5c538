package oracle.xdo.template.rtf.group;

/**
 * A control word with its parameter, kept as read (\name value).
 */
public final class RTFParamKeyword
{
  protected String mName;
  protected int    mValue;

  public RTFParamKeyword(String name, int value)
  {
    mName = name;
    mValue = value;
  }

  /**
   * The RTF form, e.g. "\version2".
   */
  public String toString()
  {
    // A negative value keeps its sign: ("fi", -360) gives "\fi-360".
    return "\\" + mName + mValue;
  }
}

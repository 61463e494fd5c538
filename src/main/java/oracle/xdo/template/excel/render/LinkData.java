package oracle.xdo.template.excel.render;

/**
 * The Link of a Cell action: the link target and the font style of the linked text.
 */
public class LinkData
{
  private String mStyle;
  private String mValue;

  /**
   * The value is the collected text of the Link; the style is null when the attribute is missing.
   */
  public LinkData(String style, String value)
  {
    mStyle = style;
    mValue = value;
  }

  public String getStyle()
  {
    return mStyle;
  }

  public String getValue()
  {
    return mValue;
  }
}

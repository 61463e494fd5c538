package oracle.xdo.template.pdf.font;

/**
 *  Resource name and first object number given to an embedded TrueType font.
 */
public class FontAlias
{
  public String fontAliasName = null;
  /**
   * The first object number of the embedded subset; null until it is set.
   */
  public Integer fontKey = null;

  public FontAlias()
  {
  }

  public FontAlias(String fontAliasName, Integer fontKey)
  {
    this.fontAliasName = fontAliasName;
    this.fontKey = fontKey;
  }
}

package oracle.xdo.template.pdf.font;

/**
 *  A font named by a font-substitute setting: "truetype.<path>[(ttcNo)]" or "type1.<name>".
 */
public class FontValue
{
  public String fontType = null;
  public String fontPath = null;
  /**
   * The face index within a TrueType collection; 0 otherwise.
   */
  public int ttcNo = 0;

  public FontValue()
  {
  }
}

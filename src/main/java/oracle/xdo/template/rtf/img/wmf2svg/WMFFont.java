package oracle.xdo.template.rtf.img.wmf2svg;

/**
 * A font object of a metafile (CREATEFONTINDIRECT): face name, style (1 bold, 2 italic) and
 * height in logical units.
 */
public class WMFFont {
  /**
   * Bit values combine: STYLE_BOLD | STYLE_ITALIC is 3, bold italic.
   */
  public static final int STYLE_NORMAL = 0x0000;
  public static final int STYLE_BOLD = 0x0001;
  public static final int STYLE_ITALIC = 0x0002;

  protected int mHeight;
  protected int mStyle;
  protected String mName;

  /**
   * The height is stored exactly as given; the caller has already made it positive.
   */
  public WMFFont(String name,
                 int style,
                 int height) {
    mName = name;
    mHeight = height;
    mStyle = style;
  }

  public int getHeight() { return mHeight; }

  public int getStyle() { return mStyle; }

  public String getName() { return mName; }
}

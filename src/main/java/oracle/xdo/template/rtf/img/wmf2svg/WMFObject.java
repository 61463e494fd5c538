/*
 * Describes one graphics object a metafile record creates; the record handlers add it to the
 * record manager's object table. mMagic, one of the M_ constants, tells which fields matter: a pen
 * uses style, dash string, width and color; a brush uses a color and, when hatched, a 20-int
 * bitmap image with a pattern id; a font uses a WMFFont with underline and orientation; a clip
 * uses its rectangle. The is methods test mMagic, except isPattern.
 */
package oracle.xdo.template.rtf.img.wmf2svg;

import oracle.xdo.common.log.Logger;

/**
 * A graphics object of a metafile (pen, brush, font, palette, bitmap, clip region), kept in the
 * object table and selected into the context.
 */
public class WMFObject {
  /**
   * One row per hatch style number, eight ints each; createBrush copies the row picked by the
   * hatch value into the image after the two colors.
   */
  public static final int HATCH_BITMAP[][] = {
    {0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08},
    {0x00, 0x00, 0x00, 0x00, 0xff, 0x00, 0x00, 0x00},
    {0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, 0x80},
    {0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01},
    {0x08, 0x08, 0x08, 0x08, 0xff, 0x08, 0x08, 0x08},
    {0x81, 0x42, 0x24, 0x18, 0x18, 0x24, 0x42, 0x81}
  };

  /**
   * Start image for every brush bitmap: createBrush copies all 20 ints and overwrites the 10 from
   * TEMPLATE_OFFSET on, 2 colors plus 8 rows, which fills the array exactly.
   */
  public static final int[] HATCH_TEMPLATE = {
       0x00000028, 0x00000008, 0x00000008, 0x00010001,
       0x00000000, 0x00000020, 0x00000000, 0x00000000,
       0x00000000, 0x00000000, 0x00000000, 0x00ffffff,
       0x00000000, 0x00000000, 0x00000000, 0x00000000,
       0x00000000, 0x00000000, 0x00000000, 0x00000000
  };

  public static final int TEMPLATE_OFFSET = 10;
  /**
   * Constants for pen style.
  */
  private static final int PS_SOLID = 0;
  private static final int PS_DASH = 1;
  private static final int PS_DOT = 2;
  private static final int PS_DASHDOT = 3;
  private static final int PS_DASHDOTDOT = 4;
  private static final int PS_NULL = 5;

  public static final int M_PEN = 1;
  public static final int M_BRUSH = 2;
  public static final int M_FONT = 3;
  public static final int M_BITMAP = 4;
  public static final int M_CLIP = 5;
  public static final int M_PALETTE = 6;

  protected int[] mBrush; // DIB bitmap of the hatched brush.
  protected int mStyle;
  protected int mColor;
  /**
   * Stays -1 until setWidth is called, which META_CREATEPENINDIRECT does for each pen it creates.
   */
  protected float mStrokWidth = -1f;
  protected String mStyleString = "";
  protected int mMagic;
  protected int mHatch;
  protected WMFFont mFont;
  protected boolean mUnderline;
  protected int mOrient;
  /**
   * Left, top, right, bottom, in that order; only the rectangle constructor fills it, so other
   * objects keep four zeros.
   */
  protected float[] mRect = new float[4];
  protected String mPattern;


  public WMFObject(int color, int magic) {
    setColor(color);
    mMagic = magic;
  }

  public WMFObject(String name, int magic) {
    mPattern = name;
    mMagic = magic;
  }

  public WMFObject(int style, int color, int magic) {
    setColor(color);
    mMagic = magic;
    mStyle = style;
    // Pens get their dash string once, at creation; the other constructors leave it empty.
    mStyleString = getStyleAsString(mStyle);
  }

  public WMFObject(WMFFont font, int underlined, int orient) {
    mFont = font;
    // Any nonzero underline value counts as underlined.
    mUnderline = underlined != 0;
    mOrient = orient;
    mMagic = M_FONT;
  }

  /**
   * Creates a hatched brush with the given pattern id.
   */
  public WMFObject(int hatch, int color, int back, int magic, String patid) {
    setColor(color);
    mHatch = hatch;
    mBrush = createBrush(hatch, color, back);
    mPattern = patid;
    mMagic = magic;
  }

  public WMFObject(float left, float top, float right, float bottom, int magic) {
    mRect[0] = left;
    mRect[1] = top;
    mRect[2] = right;
    mRect[3] = bottom;
    mMagic = magic;
  }

  public void setColor(int color) { mColor = color; }

  public void setWidth(float width) { mStrokWidth = width; }

  public int getColor() { return mColor; }

  public int[] getBrush() { return mBrush; }

  public WMFFont getFont() { return mFont; }

  public boolean getUnderline() { return mUnderline; }

  public int getOrient() { return mOrient; }

  public int getStyle() { return mStyle; }

  /**
   * Returns the array itself, so a caller's changes show in this object.
   */
  public float[] getRect() { return mRect; }

  public int getMagic() { return mMagic; }

  public String getStyleString() { return mStyleString; }

  public float getWidth() { return mStrokWidth; }

  public String getPattern() { return mPattern; }

  public boolean isPalette() { return mMagic == M_PALETTE; }

  public boolean isBrush() { return mMagic == M_BRUSH; }

  public boolean isFont() { return mMagic == M_FONT; }

  public boolean isPen() { return mMagic == M_PEN; }

  public boolean isBitmap() { return mMagic == M_BITMAP; }

  public boolean isClip() { return mMagic == M_CLIP; }

  /**
   * True for hatched brushes and objects made with the name constructor, whatever their magic.
   */
  public boolean isPattern() { return mPattern != null; }

  /**
   * Get the style as String.
  */
  protected static final String getStyleAsString(int style) {
    // Solid and null pens give the empty string, as do unknown styles after the error is logged;
    // for example, style 3 gives "6 4 2 4".
    String array = "";
    switch (style) {
    case PS_SOLID:
      break;
    case PS_DASH:
      array = "13 4";
      break;
    case PS_DOT:
      array = "2 2";
      break;
    case PS_DASHDOT:
      array = "6 4 2 4";
      break;
    case PS_DASHDOTDOT:
      array = "6 3 2 3 2 3";
      break;
    case PS_NULL:
      break;
    default:
      Logger.log("Unsupported style found: 0x"
                  + Integer.toHexString(style), Logger.ERROR);
      break;
    }
    return array;
  }

  /**
   * Create the brush bitmap.
  */
  protected int[] createBrush(int hatch, int color, int back) {
    //
    // Sometimes incomplete hatch block may break the bitmap array.
    //
    int i;
    final int[] image = new int[HATCH_TEMPLATE.length];
    int j = TEMPLATE_OFFSET;
    System.arraycopy(HATCH_TEMPLATE, 0, image, 0, image.length);
    // An out-of-range hatch returns the bare template, so the color slots keep the template's own
    // values.
    if (hatch < 0 || hatch >= HATCH_BITMAP.length) {
      return image;
    }
    // Background color goes first at index 10, foreground at 11, then the eight hatch rows at 12
    // through 19.
    image[j ++] = back;
    image[j ++] = color;
    final int[] bitmap = HATCH_BITMAP[hatch];

    for (i=0; i<bitmap.length; i++) {
      image[j++] = bitmap[i];
    }
    return image;
  }

  public final String toString() {
    final StringBuffer sb = new StringBuffer(100);
    sb.append("wmfobject[#:").append(hashCode()).append(",type:").append(mMagic).append("]");
    return sb.toString();
  }

}

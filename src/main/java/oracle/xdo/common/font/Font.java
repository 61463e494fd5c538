package oracle.xdo.common.font;

/**
 * A font at one size and style: a family name and style as asked for, and the base font
 * that gives its metrics.
 */
public class Font
{
  private String mFamily;
  private int mStyle;
  private float mSize;
  private BaseFont mBaseFont;

  /**
   * @param family   family name as asked for
   * @param style    0 plain, 1 bold, 2 italic, 3 bold italic
   * @param size     size in points
   * @param baseFont the font that gives the metrics
   */
  public Font(String family, int style, float size, BaseFont baseFont)
  {
    // Style is only stored; metrics come from baseFont alone, so a bold style needs a bold base
    // font.
    mFamily = family;
    mStyle = style;
    mSize = size;
    mBaseFont = baseFont;
  }

  public String getFamily()
  {
    return mFamily;
  }

  public int getStyle()
  {
    return mStyle;
  }

  public float getSize()
  {
    return mSize;
  }

  public BaseFont getBaseFont()
  {
    return mBaseFont;
  }

  public float getAscent()
  {
    return mBaseFont.getAscent(mSize);
  }

  public float getDescent()
  {
    return mBaseFont.getDescent(mSize);
  }

  /** Width, height, ascent, descent and underline of a text in this font. */
  public FontMetrics getMetrics(String text)
  {
    // A new FontMetrics on each call; mHeight is the line height, not the height of this text's
    // glyphs.
    FontMetrics fm = new FontMetrics();
    fm.mWidth = mBaseFont.getWidth(text, mSize);
    fm.mHeight = mBaseFont.getLineHeight(mSize);
    fm.mAscent = mBaseFont.getAscent(mSize);
    fm.mDescent = mBaseFont.getDescent(mSize);
    fm.mUnderlineOffset = mBaseFont.getUnderlineOffset(mSize);
    fm.mUnderlineThickness = mBaseFont.getUnderlineThickness(mSize);
    return fm;
  }
}

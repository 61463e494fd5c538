/*
 * Turns a run of text into an area sized by its font. The constructor resolves the family,
 * weight/style bits, size and line height from the properties, and looks the font up through the
 * tree's generator. The line that holds the glyph then calls setData to store and measure the
 * text; updateRectangle turns the metrics into a content size and a baseline offset that the line
 * uses to line up its children. doOutput draws the text at that baseline with any text decoration,
 * and doFlowOutput passes only text, font and colour on.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.FontMetrics;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.util.Convert;

/**
 * A run of text in one font: its size comes from the font metrics of the text.
 */
public class GlyphArea extends AreaObject
{
  /**
   * The text shown; null until setData accepts a text.
   */
  public String mData;
  public Font mFont;
  public FontMetrics mFontMetrics;
  public String mFontFamily;
  /**
   * Style bits: 1 is bold, 2 is italic; 0 is plain.
   */
  public int mFontStyle;
  /**
   * Font size in points; the properties give millipoints, which the constructor divides by 1000.
   */
  public float mFontSize;
  public float mFontDescentSize;
  public boolean mHasBidi;
  /**
   * Line height in points; the constructor sets it to 1.2 times the font size unless line-height
   * says otherwise.
   */
  protected float mLineHeight;

  public GlyphArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
    mFontFamily = family(prop.getProperty(AttrKey.FO_FONT_FAMILY, "Helvetica"));
    String weight = prop.getProperty(AttrKey.FO_FONT_WEIGHT, "normal");
    String style = prop.getProperty(AttrKey.FO_FONT_STYLE, "normal");
    mFontStyle = 0;
    // A numeric weight counts as bold from 600 up, so "700" sets bit 1 and "500" does not.
    if (weight.equals("bold") || weight.equals("bolder") || Convert.convertInt(weight) >= 600)
      mFontStyle |= 1;
    if (style.equals("italic") || style.equals("oblique"))
      mFontStyle |= 2;
    mFontSize = Convert.convertLength(prop.getProperty(AttrKey.FO_FONT_SIZE, "12pt")) / 1000f;
    // A zero or negative size would give a zero-height line, so the size falls back to 12pt.
    if (mFontSize <= 0)
      mFontSize = 12f;
    mFont = getFont(aTree.mGenerator);
    mFontDescentSize = mFont == null ? 0 : mFont.getDescent();
    String lh = prop.getProperty(AttrKey.FO_LINE_HEIGHT);
    mLineHeight = 1.2f * mFontSize;
    if (lh != null && !lh.equals("normal"))
    {
      // A percentage is resolved against the font size, and a bare number multiplies it: "1.5"
      // with a 10pt font gives 15pt. Anything else is read as a length.
      if (lh.endsWith("%") || lh.matches("[0-9.]+"))
        mLineHeight = lh.endsWith("%") ? Convert.convertLength(lh, (int) (mFontSize * 1000)) / 1000f
                                       : Float.parseFloat(lh) * mFontSize;
      else
        mLineHeight = Convert.convertLength(lh) / 1000f;
    }
    // a glyph area is placed by its line; it starts empty at the offered position
    mCombinedRect.setContentWidth(0);
    mCombinedRect.setContentHeight(0);
    mPredefinedWidth = -1;
    mPredefinedHeight = -1;
  }

  /**
   * Keeps only the first family of a comma list and strips its quotes, so "'Arial', sans-serif"
   * gives Arial.
   */
  private static String family(String v)
  {
    String f = v.split(",")[0].trim();
    if (f.length() > 1 && (f.charAt(0) == '\'' || f.charAt(0) == '"'))
      f = f.substring(1, f.length() - 1);
    return f;
  }

  public Font getFont(Generator gen)
  {
    // Looked up once and cached; with no generator it stays null and the text is measured with
    // empty metrics.
    if (mFont == null && gen != null)
      mFont = gen.getFont(mFontFamily, mFontStyle, mFontSize);
    return mFont;
  }

  public String getData()
  {
    return mData;
  }

  public boolean setData(String data)
  {
    return setData(data, false);
  }

  /**
   * Stores the text when it fits the offered width (or, with force, whatever its width) and sizes
   * the area to it; returns whether it fits (with force: whether its height fits).
   */
  public boolean setData(String data, boolean force)
  {
    // A null text is stored as an empty string.
    if (data == null)
      data = "";
    FontMetrics fm = mFont == null ? new FontMetrics() : mFont.getMetrics(data);
    // a text is never measured 0 wide, so loops that fill a width with it (leaders) end
    if (fm.mWidth <= 0)
      fm.mWidth = 0.001f;
    // The constructor sets the content width to 0, so unless a width was set since, the whole
    // width is offered and any text fits.
    int avail = mCombinedRect.getContentWidth() > 0 ? mCombinedRect.getContentWidth() : Integer.MAX_VALUE;
    boolean fitsWidth = fm.mWidth * 1000 <= avail || avail <= 0;
    if (!fitsWidth && !force)
      return false;
    mData = data;
    mFontMetrics = fm;
    // The scan stops at the first right-to-left character; mHasBidi is never cleared, so it stays
    // true for later texts too.
    for (int i = 0; i < data.length() && !mHasBidi; i++)
    {
      byte d = Character.getDirectionality(data.charAt(i));
      mHasBidi = d == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                 || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }
    updateRectangle();
    return !force || getDataHeight() <= Integer.MAX_VALUE;
  }

  /** Height of the text (ascent plus descent, or the line height), millipoints. */
  public int getDataHeight()
  {
    // The line height comes first; for a 10pt font with no line-height property this gives 12000.
    if (mLineHeight > 0)
      return (int) (mLineHeight * 1000);
    if (mFontMetrics == null)
      return (int) (mFontSize * 1200);
    return (int) ((mFontMetrics.mAscent + getDescent(mFontMetrics)) * 1000);
  }

  /** The descent as a positive number of points. */
  public float getDescent(FontMetrics fm)
  {
    return fm == null ? Math.abs(mFontDescentSize) : Math.abs(fm.mDescent);
  }

  public void updateRectangle()
  {
    int w = mFontMetrics == null ? 0 : (int) (mFontMetrics.mWidth * 1000);
    int h = getDataHeight();
    mCombinedRect.setContentWidth(w);
    mCombinedRect.setContentHeight(h);
    float ascent = mFontMetrics == null ? mFontSize * 0.8f : mFontMetrics.mAscent;
    // Half the leading goes above the ascent: line height 12, ascent 8 and descent 2 give extra
    // 1000 and a baseline 9000 below the content top.
    int extra = mLineHeight > 0 ? (int) ((mLineHeight - ascent - getDescent(mFontMetrics)) * 500) : 0;
    mBaselinePos = extra + (int) (ascent * 1000);
  }

  public void updateRectangle(byte stackDir)
  {
    // The stacking direction does not matter for a single run of text.
    updateRectangle();
  }

  protected boolean isInlineContent()
  {
    return true;
  }

  public void doOutput(Generator gen)
  {
    // Empty text draws nothing, not even its background.
    if (mData == null || mData.length() == 0)
      return;
    beginArea(gen);
    outID(gen);
    outBackground(gen);
    gen.setFont(getFont(gen));
    gen.setColor(mCol.mR, mCol.mG, mCol.mB);
    float x = mCombinedRect.getContentX() / 1000f;
    // The text position is the baseline, found from the content top plus the baseline offset.
    float y = (mCombinedRect.getContentY() + mBaselinePos) / 1000f;
    gen.setTextPosition(x, y);
    gen.drawText(mData);
    // The area's own decoration wins; without it the parent's decoration is used.
    byte deco = mTextDecoration != 0 ? mTextDecoration : mParent == null ? 0 : mParent.mTextDecoration;
    if (deco != 0 && mFontMetrics != null)
    {
      float w = mFontMetrics.mWidth;
      float t = Math.max(0.5f, mFontMetrics.mUnderlineThickness);
      gen.setLineWidth(t);
      // Bit 1 draws a line below the baseline by the size of the font's underline offset.
      if ((deco & 1) != 0)
        gen.drawLine(x, y + Math.abs(mFontMetrics.mUnderlineOffset), x + w, y + Math.abs(mFontMetrics.mUnderlineOffset));
      // Bit 2 draws a line a third of the ascent from the baseline, through the letters.
      if ((deco & 2) != 0)
        gen.drawLine(x, y - mFontMetrics.mAscent / 3, x + w, y - mFontMetrics.mAscent / 3);
      // Bit 4 draws a line at the full ascent, above the letters.
      if ((deco & 4) != 0)
        gen.drawLine(x, y - mFontMetrics.mAscent, x + w, y - mFontMetrics.mAscent);
    }
    // The colour goes back to black so later drawing does not take the text colour.
    gen.setColor(0f, 0f, 0f);
    endArea(gen);
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    if (mData == null || mData.length() == 0)
      return;
    // Flow output has no positions; the decoration travels with the font.
    byte deco = mTextDecoration != 0 ? mTextDecoration : mParent == null ? 0 : mParent.mTextDecoration;
    gen.setColor(mCol.mR, mCol.mG, mCol.mB);
    gen.setFont(mFontFamily, mFontStyle, mFontSize, deco);
    gen.drawText(mData);
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.GLYPH;
  }

  public String toString()
  {
    return "GlyphArea[" + mData + "]";
  }
}

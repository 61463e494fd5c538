package oracle.xdo.common.font;

import java.io.IOException;

/**
 * Base of the 14 standard Type1 fonts: metrics of one AFM file in 1/1000 em.
 * Text fonts are measured through WinAnsiEncoding (the encoding Type1Font gives them in PDF),
 * Symbol and ZapfDingbats through their built-in encoding.
 */
abstract class AFMFont implements BaseFont
{
  /** Unicode values of the WinAnsiEncoding codes 0x80-0x9F (0 = not defined). */
  private static final char[] WINANSI_80 = {
    0x20AC, 0, 0x201A, 0x0192, 0x201E, 0x2026, 0x2020, 0x2021,
    0x02C6, 0x2030, 0x0160, 0x2039, 0x0152, 0, 0x017D, 0,
    0, 0x2018, 0x2019, 0x201C, 0x201D, 0x2022, 0x2013, 0x2014,
    0x02DC, 0x2122, 0x0161, 0x203A, 0x0153, 0, 0x017E, 0x0178
  };

  private final String mFontName;
  private final String mFullName;
  private final String mFamilyName;
  private final boolean mSymbolic;
  private final int mAscender;
  private final int mDescender;
  private final int mCapHeight;
  private final int mUnderlinePosition;
  private final int mUnderlineThickness;
  private final int[] mBBox;
  private final int mMaxWidth;
  private final short[] mWidths;

  protected AFMFont(String fontName, String fullName, String familyName, boolean symbolic,
                    int ascender, int descender, int capHeight,
                    int underlinePosition, int underlineThickness,
                    int[] bbox, int maxWidth, short[] widths)
  {
    mFontName = fontName;
    mFullName = fullName;
    mFamilyName = familyName;
    mSymbolic = symbolic;
    mAscender = ascender;
    mDescender = descender;
    mCapHeight = capHeight;
    mUnderlinePosition = underlinePosition;
    mUnderlineThickness = underlineThickness;
    mBBox = bbox;
    mMaxWidth = maxWidth;
    mWidths = widths;
  }

  /** Code of a character in the font's encoding, -1 if the encoding has none. */
  private int toCode(int ch)
  {
    // Symbol fonts, and the codes WinAnsi shares with Latin-1, map to themselves; negative or
    // larger values give -1.
    if (mSymbolic || ch < 0x80 || (ch >= 0xA0 && ch <= 0xFF)) {
      return (ch >= 0 && ch <= 0xFF) ? ch : -1;
    }
    // Codes 0x80-0x9F carry other characters and are found by searching the table; U+0080-U+009F
    // themselves give -1.
    for (int i = 0; i < WINANSI_80.length; i++) {
      if (WINANSI_80[i] == ch) {
        return 0x80 + i;
      }
    }
    return -1;
  }

  private int charWidth(int ch)
  {
    int code = toCode(ch);
    // Characters outside the encoding measure 0 rather than failing.
    return code < 0 ? 0 : mWidths[code];
  }

  /** PostScript name of the font, e.g. "Helvetica-Bold". */
  public String getFontName()
  {
    return mFontName;
  }

  public int getCapHeight()
  {
    return mCapHeight;
  }

  public int[] getBBox()
  {
    // Returns the array itself; changing it changes this font's metrics.
    return mBBox;
  }

  public float getAscent(float fontSize)
  {
    return mAscender / 1000f * fontSize;
  }

  public float getDescent(float fontSize)
  {
    // The AFM descender is negative; the sign makes the depth positive, e.g. -207 at 10pt gives
    // 2.07.
    return -mDescender / 1000f * fontSize;
  }

  /** The room the glyph bounding box needs beyond ascent and descent. */
  public float getLineGap(float fontSize)
  {
    // For Helvetica-Oblique the bbox height is 931+225 = 1156 and ascender minus descender is
    // 718+207 = 925, so the gap is 231, or 2.31 at 10pt; a negative gap counts as 0.
    int gap = (mBBox[3] - mBBox[1]) - (mAscender - mDescender);
    return Math.max(gap, 0) / 1000f * fontSize;
  }

  public float getLineHeight(float fontSize)
  {
    return getAscent(fontSize) + getDescent(fontSize) + getLineGap(fontSize);
  }

  public float getUnderlineOffset(float fontSize)
  {
    // A negative AFM position (below the baseline) becomes a positive downward offset.
    return -mUnderlinePosition / 1000f * fontSize;
  }

  public float getUnderlineThickness(float fontSize)
  {
    return mUnderlineThickness / 1000f * fontSize;
  }

  public float getMaxAdvance(float fontSize)
  {
    return mMaxWidth / 1000f * fontSize;
  }

  public float getWidth(String s, float fontSize)
  {
    int width = 0;
    for (int i = 0; i < s.length(); i++) {
      // Sums whole 1/1000 units and scales once; each UTF-16 unit is measured alone, so a
      // surrogate pair measures 0.
      width += charWidth(s.charAt(i));
    }
    return width / 1000f * fontSize;
  }

  public float getWidth(int charcode, float fontSize)
  {
    return charWidth(charcode) / 1000f * fontSize;
  }

  public String getFullName()
  {
    return mFullName;
  }

  public String getFamilyName()
  {
    return mFamilyName;
  }

  public int getFontType()
  {
    // 0 is the standard Type1 code of BaseFont.getFontType().
    return 0;
  }

  public boolean glyphExists(int charcode)
  {
    // A zero-width character counts as missing, the same as one outside the encoding.
    return charWidth(charcode) > 0;
  }

  public void close()
    throws IOException
  {
    // nothing to close
  }
}

package oracle.xdo.common.font;

import java.io.IOException;

/**
 * This class provides a custom Type 1 font loaded from PFB/PFM files.
 */
public class Type1CustomFont implements BaseFont
{
  public final static String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/common/font/Type1CustomFont.java,v 1.4 2007/08/08 21:45:55 jdoe Exp $";

  /** Path to the PFB file. */
  private String mPFBPath;
  /** The PFM loaded font file. */
  private PFM mPFM;
  
  
  /** public name. */
  private String mLogicalName;
  /** Full name. */
  private String mFullName;
  /** Family name. */
  private String mFamilyName;

  // font metrics
  /** The ascent of the font. */
  private int mAscender;
  /** The descent of the font. */
  private int mDescender;
  /** The cap height of the font. */
  private int mCapHeight;
  /** The underline offset. */
  private int mUnderlineOffset;
  /** The underline width. */
  private int mUnderlineWidth;
  /** The maximum advance width. */
  private int mMaxAdvance;
  /** The line gap. */
  private int mLineGap;
  /** First char in the widths array. */
  private int mFirstChar;
  /** Last char in the widths array. */
  private int mLastChar;
  // PDF info
  /** Italic angle in counter-clockwise degrees from the vertical. */
  private int mItalicAngle;
  /** Font characteristics. */
  private int mFlags;
  /** Glyph bounding box in normalized 1000 unit glyph space. */
  private int[] mBBox;
  /** Glyph widths in normalized 1000 unit glyph space [mFirstChar..mLastChar]. */
  private int[] mWidths;
  
  /** Create a custom type1 font from file data.
   *
   * @param pfbPath      Path to PFB file
   * @param pfmPath      Path to PFM file
   */
  public Type1CustomFont(String pfbPath, String pfmPath) throws IOException
  {
    // The PFM is read here, so a missing or unreadable PFM fails with IOException at construction.
    // The PFB is only recorded as a path and is not opened by this class.
    mPFBPath = pfbPath;
    PFM pfm = new PFM(pfmPath);
    mPFM = pfm;

    // All three names come from the PostScript name, so logical, full and family names are always
    // equal.
    mLogicalName = pfm.getPostscriptName();
    mFullName = pfm.getPostscriptName();
    mFamilyName = pfm.getPostscriptName();
    
    mAscender = pfm.getAscent();
    mDescender = pfm.getDescent();
    mCapHeight = pfm.getCapHeight();
    mUnderlineOffset = pfm.getUnderlineOffset();
    mUnderlineWidth = pfm.getUnderlineWidth();
    mMaxAdvance = pfm.getMaxWidth();
    mLineGap = pfm.getExternalLeading();
    mFirstChar = pfm.getFirstChar();
    mLastChar = pfm.getLastChar();

    mFlags = pfm.getFlags();
    mBBox = pfm.getBBox();
    mWidths = pfm.getWidths();
    
    // Only the PFM italic flag is consulted. Any nonzero value gives a fixed angle of -12 degrees
    // rather than a measured one.
    if (pfm.getItalic() != 0) {
      // fake italic
      mItalicAngle = -12;
    } else {
      mItalicAngle = 0;
    }
  }

  // PDF support methods
  /** Get the path to the PFB file. */
  public String getPFBPath()
  {
    return mPFBPath;
  }
  
  // PDF support methods
  /** Get the PFM. */
  public PFM getPFM()
  {
    return mPFM;
  }
  
  /** Get the first char in the widths array. */
  public int getFirstChar()
  {
    return mFirstChar;
  }

  /** Get the last char in the widths array. */
  public int getLastChar()
  {
    return mLastChar;
  }

  /** Get the ascent of the font */
  public int getAscent()
  {
    return mAscender;
  }

  /** Get the descent of the font. */
  public int getDescent()
  {
    return mDescender;
  }

  /** Get the cap height of the font. */
  public int getCapHeight()
  {
    return mCapHeight;
  }

  /** Get the italic angle of the font. */
  public int getItalicAngle()
  {
    return mItalicAngle;
  }
  
  /** Get the widths of the font. */
  public int[] getWidths()
  {
    return mWidths;
  }

  /** Get the flags definition of the font. */
  public int getFlags()
  {
    return mFlags;
  }
  
  /** Get the bounding box of the font. */
  public int[] getBBox()
  {
    return mBBox;
  }
  
  // PDF support methods

  /** Get the font ascent in point sizes */
  public float getAscent(float fontSize)
  {
    // Metrics are in 1000-unit glyph space. Ascent 718 at 12pt gives 718/1000 * 12 = 8.616.
    return mAscender/1000f * fontSize;
  }

  /** Get the font descent in points sizes */
  public float getDescent(float fontSize)
  {
    return mDescender/1000f * fontSize;
  }
  
  /** Get the line gap of the font. */
  public float getLineGap(float fontSize)
  {
    return mLineGap/1000f * fontSize;
  }

  /** Get the line height of the font. */
  public float getLineHeight(float fontSize)
  {
    // The descent is added with whatever sign the PFM reader stored.
    return getAscent(fontSize) + getDescent(fontSize) + getLineGap(fontSize);
  }

  /** Get the underline offset of the font. */
  public float getUnderlineOffset(float fontSize)
  {
    return mUnderlineOffset/1000f * fontSize;
  }

  /** Get the underline thickness of the font. */
  public float getUnderlineThickness(float fontSize)
  {
    return mUnderlineWidth/1000f * fontSize;
  }

  /** Get the maximum advance width of the font.
   *
   * @param fontSize      The font size.
   * @return              The font maximum advance width.
   */
  public float getMaxAdvance(float fontSize)
  {
    return mMaxAdvance/1000f * fontSize;
  }
  
  /** Get the width of one char in pdf space. */
  private int getCharWidth(char c)
  {
    // Codes outside [mFirstChar, mLastChar] get width 0. The array is offset by mFirstChar: with
    // mFirstChar 32, 'A' (65) reads mWidths[33].
    if (c >= mFirstChar && c <= mLastChar) {
      int i = c - mFirstChar;
      return mWidths[i];
    }
    return 0;
  }
  
  /** Get the width of a String.
   *
   * @param s The string to get the width.
   * @param fontSize      The font size.
   * @return The width of the string.
   */
  public float getWidth(String s, float fontSize)
  {
    int width = 0;
    for (int i = 0; i < s.length(); i++) {
      width += getCharWidth(s.charAt(i));
    }
    // Integer units are summed first and scaled once. Widths 500 + 278 at 10pt give 778/1000 * 10
    // = 7.78.
    return (width/1000f) * fontSize;
  }

  /**
   * Get the width of a code.
   *
   * @param charcode  The char code to get the width.
   * @param fontSize  The font size.
   * @return The width of the char code.
   */
  public float getWidth(int charcode, float fontSize)
  {
    // The cast keeps only the low 16 bits of the code.
    return (getCharWidth((char)charcode)/1000f) * fontSize;
  }

  /** Get the full name of the font. */
  public String getFullName()
  {
    return mFullName;
  }

  /** Get the family name of the font. */
  public String getFamilyName()
  {
    return mFamilyName;
  }

  /** Get the font type of the font. */
  public int getFontType()
  {
    // Type 3 marks a custom PFB/PFM font. Type1Font reports 0 and Type3Font reports 4.
    return 3;
  }
  
  /** Check if a glyph exist for a given char code. */
  public boolean glyphExists(int charcode)
  {
    // This is a range check only; a code inside the range whose width is 0 still reports true.
    if (charcode >= mFirstChar && charcode <= mLastChar) {
      return true;
    }
    return false;
  }
  
  /**
   * Closes any opened streams, files used by the font.
   */
  public void close()
    throws IOException
  {
    // nothing to close
  }

}

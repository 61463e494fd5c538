package oracle.xdo.common.font;

import java.io.IOException;

import oracle.xdo.common.log.Logger;

/**
 * This class provides  mapping to a normal Type 1 font.
 */
public class Type1Font implements BaseFont
{
  public final static String RCS_ID = "$Header: /vob/tmp/xdo/src/oracle/xdo/common/font/Type1Font.java,v 1.4 2007/08/08 21:45:55 jdoe Exp $";
  /** Logical font name. */
  private String mLogicalName;
  /** Font object. */
  private BaseFont mFontObj;
  /** PDF font encoding. */
  private String mPDFEncoding;
  private static final String TYPE1_ENCODING = "WinAnsiEncoding";
  
  /** Creates a new instance of Type1Font */
  public Type1Font(String logicalName)
  {
    mLogicalName = logicalName;
    // Names are matched exactly and case-sensitively; any other spelling takes the Courier
    // fallback. A null name throws NullPointerException here.
    if (logicalName.equals("Courier")) {
      mFontObj = new Courier();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Courier-Bold")) {
      mFontObj = new CourierBold();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Courier-BoldOblique")) {
      mFontObj = new CourierBoldOblique();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Courier-Oblique")) {
      mFontObj = new CourierOblique();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Helvetica")) {
      mFontObj = new Helvetica();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Helvetica-Bold")) {
      mFontObj = new HelveticaBold();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Helvetica-BoldOblique")) {
      mFontObj = new HelveticaBoldOblique();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Helvetica-Oblique")) {
      mFontObj = new HelveticaOblique();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Times-Roman")) {
      mFontObj = new TimesRoman();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Times-Bold")) {
      mFontObj = new TimesBold();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Times-BoldItalic")) {
      mFontObj = new TimesBoldItalic();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Times-Italic")) {
      mFontObj = new TimesItalic();
      mPDFEncoding = TYPE1_ENCODING;
    }
    else if (logicalName.equals("Symbol")) {
      mFontObj = new Symbol();
      // Symbol and ZapfDingbats get no encoding name, while every text font gets WinAnsiEncoding.
      mPDFEncoding = null;
    }
    else if (logicalName.equals("ZapfDingbats")) {
      mFontObj = new ZapfDingbats();
      mPDFEncoding = null;
    }
    else {
      // Unknown names fall back to Courier metrics and log at level 5. mLogicalName keeps the
      // requested name, and mPDFEncoding stays null, unlike the explicit Courier branch.
      Logger.log("Not supported font:"+logicalName+". Use Courier instead.", 
       Logger.ERROR);
      mFontObj = new Courier();
    }
  }

  // PDF support methods

  /** Get the font ascent in point sizes */
  public float getAscent(float fontSize)
  {
    return mFontObj.getAscent(fontSize);
  }

  /** Get the font descent in points sizes */
  public float getDescent(float fontSize)
  {
    return mFontObj.getDescent(fontSize);
  }

  /** Get the family name of a font. */
  public String getFamilyName()
  {
    return mFontObj.getFamilyName();
  }

  /** Get the full name of a font. */
  public String getFullName()
  {
    return mFontObj.getFullName();
  }

  /** Get the leading (Line gap) of the font. */
  public float getLeading(float fontSize)
  {
    // Leading and line gap are the same value.
    return mFontObj.getLineGap(fontSize);
  }

  /** Get the line gap of the font. */
  public float getLineGap(float fontSize)
  {
    return mFontObj.getLineGap(fontSize);
  }

  /** Get the line height of the font. */
  public float getLineHeight(float fontSize)
  {
    return mFontObj.getLineHeight(fontSize);
  }

  /** Get the underline offset of the font. */
  public float getUnderlineOffset(float fontSize)
  {
    return mFontObj.getUnderlineOffset(fontSize);
  }

  /** Get the underline thickness of the font. */
  public float getUnderlineThickness(float fontSize)
  {
    return mFontObj.getUnderlineThickness(fontSize);
  }

  /** Get the width of a String */
  public float getWidth(String s, float fontSize)
  {
    return mFontObj.getWidth(s, fontSize);
  }

  /** Get the width of a char code */
  public float getWidth(int charcode, float fontSize)
  {
    return mFontObj.getWidth(charcode, fontSize);
  }

  /** Get the maximum advance width of the font.
   *
   * @param fontSize      The font size.
   * @return                      The font maximum advance width.
   */
  public float getMaxAdvance(float fontSize)
  {
    return mFontObj.getMaxAdvance(fontSize);
  }

  /**
   * Get the font type of the font.
   *
   * Always returns font type 0 (builtin Type1).
   */
  public int getFontType()
  {
    // Type 0 marks a built-in Type1 font. Type1CustomFont reports 3 and Type3Font reports 4.
    return 0;
  }

  public String getLogicalName()
  {
    return mLogicalName;
  }

  public String getPDFEncoding()
  {
    return mPDFEncoding;
  }

  /** Check if a glyph exist for a given char code. */
  public boolean glyphExists(int charcode)
  {
    // Type1 fonts support char code from 0 to FF
    if (charcode <= 0xFF) {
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

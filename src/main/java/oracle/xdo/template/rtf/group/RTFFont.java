/*
 * Describes one entry of an RTF font table: its number, family, charset, pitch and name. Setters
 * fill it as keywords are parsed, and parseText assembles the name from pieces that end with ';'.
 * toString writes the entry back in {\f...;} form. toFontString gives a shortened name with a
 * charset word or a parenthesized part removed.
 */
package oracle.xdo.template.rtf.group;

import java.util.Hashtable;

import oracle.xdo.template.rtf.RTFProperty;

public final class RTFFont extends RTFProperty
{
  protected int mF;

  protected int mFcharset;

  protected int mFprq;

  protected String mFfamily;

  protected String mFname;

  protected StringBuffer mNameBuffer = new StringBuffer(16);

  /**
   * Таблица соответствия шрифтов: кем - в кого преобразуем.
   * Сейчас не используется.
   */
  protected static final Hashtable FONT_TABLE=new Hashtable(10, 0.75f);

  /**
   * Maps three names to base font names; neither convertFontName nor toFontString consults this
   * table.
   */
  static
  {
    FONT_TABLE.put("Times New Roman", "Times");
    FONT_TABLE.put("CG Times", "Times");
    FONT_TABLE.put("Courier New", "Courier");
  }
  
  public static final String DEFAULT_FONT="Times New Roman";

  /**
   * Values for mFcharset. toString writes the chosen value after \fcharset, and the constructor
   * starts at ANSI_CHARSET, 0.
   */
  public static final int ANSI_CHARSET = 0;
  public static final int SYMBOL_CHARSET = 2;
  public static final int INVALID_CHARSET = 3;
  public static final int MAC_CHARSET = 77;
  public static final int SHIFTJIS_CHARSET = 128;
  public static final int HANGUL_CHARSET = 129;
  public static final int JOHAB_CHARSET = 130;
  public static final int GB2312_CHARSET = 134;
  public static final int BIG5_CHARSET = 136;
  public static final int GREEK_CHARSET = 161;
  public static final int TURKISH_CHARSET = 162;
  public static final int VIETNAMESE_CHARSET = 163;
  public static final int HEBREW_CHARSET = 177;
  public static final int ARABICSIMPLIFIED_CHARSET = 178;
  public static final int ARABICTRADITIONAL_CHARSET = 179;
  public static final int ARABICUSER_CHARSET = 180;
  public static final int HEBREWUSER_CHARSET = 181;
  public static final int BALTIC_CHARSET = 186;
  public static final int RUSSIAN_CHARSET = 204;
  public static final int THAI_CHARSET = 222;
  public static final int EASTERNEUROPE_CHARSET = 238;
  public static final int PC437_CHARSET = 254;
  public static final int OEM_CHARSET = 255;

  ////////////////////////////////////////////////////////////////////////////
  //    SETTERS
  ////////////////////////////////////////////////////////////////////////////

  public void setF(int value)
  {
    mF = value;
  }

  public void setFcharset(int value)
  {
    mFcharset = value;
  }

  public void setFprq(int value)
  {
    mFprq = value;
  }

  public void setFontFamily(String family)
  {
    mFfamily = family;
  }

  public void setFontName(String name)
  {
    mFname = name;
  }

  ////////////////////////////////////////////////////////////////////////////

  public void setFroman()
  {
    setFontFamily("roman");
  }

  public void setFswiss()
  {
    setFontFamily("swiss");
  }

  public void setFmodern()
  {
    setFontFamily("modern");
  }

  public void setFscript()
  {
    setFontFamily("script");
  }

  public void setFdecor()
  {
    setFontFamily("decor");
  }

  public void setFtech()
  {
    setFontFamily("tech");
  }

  public void setFbidi()
  {
    setFontFamily("bidi");
  }

  public void setFnil()
  {
    setFontFamily("nil");
  }

  ////////////////////////////////////////////////////////////////////////////
  //    GETTERS
  ////////////////////////////////////////////////////////////////////////////

  public RTFFont()
  {
    // These are the defaults until keywords arrive. mF -1 marks a font without a number, which
    // RTFFontGroup would store under the key "-1".
    mF = -1;
    mFcharset = ANSI_CHARSET;
    mFprq = 2;
    mFfamily = "roman";
    mFname = DEFAULT_FONT;
  }
  
  public int getF()
  {
    return mF;
  }

  public int getFcharset()
  {
    return mFcharset;
  }

  public int getFprq()
  {
    return mFprq;
  }

  public String getFontFamily()
  {
    return mFfamily;
  }

  public String getFontName()
  {
    return mFname;
  }

  /**
   * Returning false for every keyword, with or without a parameter, reports it as not handled
   * here.
   */
  public boolean parseDefaultKeyword(String keyword)
  {
    return false;
  }

  public boolean parseDefaultKeyword(String keyword, int parameter)
  {
    return false;
  }

  public boolean parseText(String text)
  {
    // the font name may arrive in pieces; it ends with ';'
    mNameBuffer.append(text);
    // Pieces accumulate until one ends with ';', which is then cut off: "Times New " then "Roman;"
    // gives "Times New Roman" and returns true. The buffer is never cleared, so each RTFFont
    // collects a single name.
    if (text.endsWith(";"))
    {
      String fontname = mNameBuffer.toString();
      setFontName(fontname.substring(0, fontname.length() - 1));
      return true;
    }
    else
      return false;
  }

  protected static final String convertFontName(String name)
  {
    // drop a parenthesized suffix
    int pr = name.indexOf(" (");
    // pr > 0 leaves a name that starts with " (" whole; "Arial (Hebrew)" becomes "Arial".
    if (pr > 0)
    {
      name = name.substring(0, pr);
    }
    // otherwise drop a trailing charset word
    else if (name.endsWith(" Cyr") || name.endsWith(" Greek")
             || name.endsWith(" Baltic") || name.endsWith(" Tur")
             || name.endsWith(" Western") || name.endsWith(" CE"))
    {
      // The name is cut at the last space, so "Times New Roman Cyr" becomes "Times New Roman".
      name = name.substring(0, name.lastIndexOf(" "));
    }
    return name;
  }

  public String toFontString()
  {
    return convertFontName(mFname);
  }

  public String toString()
  {
    StringBuffer sb = new StringBuffer(100);
    // A default font gives "{\f-1\froman\fcharset0\fprq2 Times New Roman;}".
    sb.append("{\\f").append(getF())
      .append("\\f").append(getFontFamily())
      .append("\\fcharset").append(getFcharset())
      .append("\\fprq").append(getFprq())
      .append(" ").append(getFontName())
      .append(";}");
    return sb.toString();

  }


}

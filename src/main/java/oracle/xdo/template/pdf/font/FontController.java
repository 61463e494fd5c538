package oracle.xdo.template.pdf.font;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import oracle.xdo.common.config.ConfigLocation;
import oracle.xdo.common.config.ConfigReader;
import oracle.xdo.common.font.BaseFont;
import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.font.Type1Font;
import oracle.xdo.common.font.subset.PDFTTFSubset;
import oracle.xdo.common.font.subset.TTFTrueTypeSubset;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.pdf.util.XDOTable;

/**
 *  The fonts of text added to a PDF: the 14 standard Type1 fonts by their metrics, and base
 *  font names mapped (font-substitute) to TrueType fonts, which are embedded as subsets under a
 *  resource name (alias) and first object number given by addTTFNameInfo.
 */
public class FontController
{
  /**
   * Names are compared exactly, with case.
   */
  private static final String[] ADOBE_TYPE1 = {
    "Courier", "Courier-Bold", "Courier-BoldOblique", "Courier-Oblique", "Helvetica",
    "Helvetica-Bold", "Helvetica-BoldOblique", "Helvetica-Oblique", "Times-Roman", "Times-Bold",
    "Times-BoldItalic", "Times-Italic", "Symbol", "ZapfDingbats" };

  /**
   * Used only to pick the locale settings when the configuration is read.
   */
  private String mLocale = null;
  /** base font name -> FontValue */
  private Hashtable mFontMap = new Hashtable();
  /** base font name -> FontAlias */
  private Hashtable mTTFNames = new Hashtable();
  /** alias -> FontAlias, in the order added */
  private XDOTable mNewTTFTable = new XDOTable();
  /** alias -> PDFTTFSubset of the fonts used */
  private Hashtable mSubsets = new Hashtable();
  /** font path(ttcNo) -> TrueTypeFont; base name -> Type1Font */
  private Hashtable mFonts = new Hashtable();

  public FontController()
  {
  }

  public void setLocale(String locale)
  {
    mLocale = locale;
  }

  public String getLocale()
  {
    return mLocale;
  }

  public boolean isAdobeType1Font(String fontName)
  {
    for (int i = 0; i < ADOBE_TYPE1.length; i++)
      if (ADOBE_TYPE1[i].equals(fontName))
        return true;
    return false;
  }

  /**
   *  Use the font of fontValue for text in the base font baseFontName.
   */
  public void mapFont(String baseFontName, FontValue fontValue)
  {
    mFontMap.put(baseFontName, fontValue);
  }

  /**
   *  Name the embedded TrueType font for baseFontName: resource name alias, first object
   *  number fontKey.
   */
  public void addTTFNameInfo(String baseFontName, String alias, Integer fontKey)
  {
    FontAlias fontAlias = new FontAlias(alias, fontKey);
    // A later call for the same base font name replaces this alias in mTTFNames.
    mTTFNames.put(baseFontName, fontAlias);
    mNewTTFTable.addFieldInfo(alias, fontAlias);
  }

  public Integer getTTFKey(String baseFontName)
  {
    FontAlias a = getNewFontInfo(baseFontName);
    return a == null ? null : a.fontKey;
  }

  public String getTTFAliasName(String baseFontName)
  {
    FontAlias a = getNewFontInfo(baseFontName);
    return a == null ? null : a.fontAliasName;
  }

  public FontAlias getNewFontInfo(String baseFontName)
  {
    return baseFontName == null ? null : (FontAlias)mTTFNames.get(baseFontName);
  }

  /**
   *  Whether text in baseFontName is written with an embedded TrueType font.
   */
  public boolean isTTFUsed(String baseFontName)
  {
    // The font must be mapped to TrueType and also named. A TrueType mapping without
    // addTTFNameInfo gives false.
    return getTrueTypeValue(baseFontName) != null && getNewFontInfo(baseFontName) != null;
  }

  /**
   *  alias -> FontAlias of every TrueType font named.
   */
  public XDOTable getNewTTFTable()
  {
    return mNewTTFTable;
  }

  /**
   *  alias -> PDFTTFSubset of the TrueType fonts text was written with.
   */
  public Hashtable getNewTTFSubsetTable()
  {
    return mSubsets;
  }

  /**
   *  The text in the embedded subset of baseFontName's TrueType font: glyph ids as hex.
   */
  public Object getGlyfID(String baseFontName, String text)
  {
    // Requires addTTFNameInfo and a TrueType mapping for baseFontName. Otherwise alias is null, or
    // the font is not a TrueTypeFont.
    FontAlias alias = getNewFontInfo(baseFontName);
    PDFTTFSubset subset = (PDFTTFSubset)mSubsets.get(alias.fontAliasName);
    // One subset per alias, made on first use. All text in that font adds its glyphs to it, and it
    // is numbered from fontKey.
    if (subset == null)
    {
      subset = new PDFTTFSubset(new TTFTrueTypeSubset((TrueTypeFont)getFont(baseFontName)),
                                alias.fontKey.intValue());
      mSubsets.put(alias.fontAliasName, subset);
    }
    return subset.addString(text);
  }

  public float getTextWidth(String fontName, String text, float fontSize)
  {
    return getFont(fontName).getWidth(text, fontSize);
  }

  public float getAscent(String fontName, float fontSize)
  {
    return getFont(fontName).getAscent(fontSize);
  }

  public float getDescent(String fontName, float fontSize)
  {
    return getFont(fontName).getDescent(fontSize);
  }

  public float getLineHeight(String fontName, int fontSize)
  {
    return getFont(fontName).getLineHeight(fontSize);
  }

  /** The line gap of the font. */
  public float getLeading(String fontName, int fontSize)
  {
    return getFont(fontName).getLineGap(fontSize);
  }

  /**
   *  Whether the font has a glyph for every character of the text.
   */
  public boolean glyphExists(String fontName, String text)
  {
    BaseFont font = getFont(fontName);
    // Steps by code point, so a surrogate pair is checked as one character.
    for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1))
    {
      int c = text.codePointAt(i);
      // Control characters such as tab or newline need no glyph.
      if (!Character.isISOControl(c) && !font.glyphExists(c))
        return false;
    }
    return true;
  }

  /**
   *  The embedded default TrueType font (base font name "default", see getDefaultTTFPath) as a
   *  table of "BaseFontName", "FontName" (resource name) and "FontKey" (first object number);
   *  null when no default font is mapped.
   */
  public Hashtable getDefaultTTFTable()
  {
    // Null unless "default" is both mapped to TrueType and named.
    if (!isTTFUsed("default"))
      return null;
    FontAlias alias = getNewFontInfo("default");
    Hashtable table = new Hashtable();
    table.put("BaseFontName", "default");
    table.put("FontName", alias.fontAliasName);
    table.put("FontKey", alias.fontKey);
    return table;
  }

  /**
   *  The default TrueType font of the configuration (xdo.cfg font family "default" for the
   *  locale) as a font-substitute value "truetype.path", null when none is configured.
   */
  public String getDefaultTTFPath()
  {
    // Only the first configuration location is read.
    String cfg = ConfigLocation.getPath(0);
    if (cfg == null)
      return null;
    try
    {
      Properties props = ConfigReader.read(cfg, mLocale);
      // Null when the configuration has no default substitute.
      return props.getProperty("font-substitute.default");
    } catch (IOException e)
    {
      Logger.log(e);
      return null;
    }
  }

  /**
   *  Close the fonts opened.
   */
  public void cleanup()
  {
    // A font that fails to close is logged, and the rest are still closed. After the cache is
    // cleared, the next lookup opens the fonts again.
    for (Object font: mFonts.values())
    {
      try
      {
        ((BaseFont)font).close();
      } catch (IOException e)
      {
        Logger.log(e);
      }
    }
    mFonts.clear();
  }

  // ---------------------------------------------------------------------------

  private FontValue getTrueTypeValue(String baseFontName)
  {
    FontValue v = baseFontName == null ? null : (FontValue)mFontMap.get(baseFontName);
    return v != null && "truetype".equals(v.fontType) ? v : null;
  }

  /** The metrics of the font used for baseFontName (a mapped TrueType or a standard font). */
  private BaseFont getFont(String baseFontName)
  {
    FontValue tt = getTrueTypeValue(baseFontName);
    // TrueType fonts are cached by path and face, for example "a.ttc(1)", so two faces of one
    // collection stay apart. Other fonts are cached by base name.
    String key = tt != null ? tt.fontPath + "(" + tt.ttcNo + ")" : baseFontName;
    BaseFont font = (BaseFont)mFonts.get(key);
    if (font == null)
    {
      if (tt != null)
      {
        try
        {
          font = new TrueTypeFont(tt.fontPath, tt.ttcNo);
        } catch (Exception e)
        {
          // A font file that can't be read becomes an unchecked exception.
          throw new IllegalArgumentException("Font " + tt.fontPath + " can not be read", e);
        }
      }
      else
      {
        FontValue t1 = (FontValue)mFontMap.get(baseFontName);
        // A type1 substitute is used only when it names one of the 14 standard fonts. Otherwise
        // the base name itself is used.
        font = new Type1Font(t1 != null && isAdobeType1Font(t1.fontPath) ? t1.fontPath : baseFontName);
      }
      mFonts.put(key, font);
    }
    return font;
  }
}

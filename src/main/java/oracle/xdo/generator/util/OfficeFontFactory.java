/*
 * Maps font families and styles to TrueType font files and hands out Font objects built on them.
 * registerFont reads property pairs and registerTrueTypeFont takes a file directly; both feed a
 * registry keyed by upper-cased family and style bits. getFont looks up a definition, opens its
 * BaseFont through FontDef, and caches the resulting Font per family, style and size. Three tables
 * are shared: the registry, the Font cache, and a BaseFont cache keyed by file and collection
 * index, so one opened file serves every family mapped to it. Any registration marks the Font
 * cache stale, and clear closes all opened files before starting over.
 */
package oracle.xdo.generator.util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.xdo.common.font.BaseFont;
import oracle.xdo.common.font.Font;
import oracle.xdo.common.font.Helvetica;
import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.log.Logger;

/**
 * Responsible for managing fonts, using BaseFont objects.
 * <p/>Glossary;
 * <ul>
 *   <li><code>Font Family</code>   : e.g. Arial, Times.</li>
 *   <li><code>Font Style</code>    : e.g. italic, bold.</li>
 *   <li><code>Font Size</code>     : e.g. 10pt, 15pt.</li>
 *   <li><code>Base Font Type</code>: e.g. Truetype.</li>
 *   <li>Configuration     : e.g. font.arial.normal.bold=truetype.arialbd.ttf</li>
 * </ul>
 */
public class OfficeFontFactory {

  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/util/OfficeFontFactory.java,v 1.4 2007/08/08 21:45:56 devuser Exp $";

  /**
   * Style bits: BOLD and ITALIC may be combined, so 3 means bold italic; registry keys and getFont
   * use these values.
   */
  private final static int PLAIN = 0;
  private final static int BOLD = 1;
  private final static int ITALIC = 2;

  /**
   * Font cache keyed by upper-cased family, style and size, e.g. ARIAL.1.10.0; it is thrown away
   * after registrations.
   */
  private Hashtable mFonts = null;
  /**
   * Maps family and style to a FontDef under keys like ARIAL.3.
   */
  private Hashtable mRegistry = null;
  /**
   * Holds each opened BaseFont under its baseFontString, shared by all definitions that point at
   * the same file and index.
   */
  private Hashtable mBaseFonts = null;
  
  /**
   * Starts true and is set by every registration, so getFont drops Fonts built from older
   * definitions.
   */
  private boolean mRegistryChanged = true;

  protected final static int BASETYPE_TRUETYPE = 2;
  
  /**
   * Describes one registered font file; it is an inner class so it can reach the shared BaseFont
   * cache.
   */
  private class FontDef {
    private String mPath;
    private int mTTCNo;
    private int mType = BASETYPE_TRUETYPE;

    public FontDef(String path, int ttcno) {
      mPath = path;
      mTTCNo = ttcno;
    }

    /**
     * Returns string seen in the properties set:
     * <ul>
     * <li>truetype.c:\windows\fonts\msmincho.ttc(1)
     * </ul>
     */
    private String baseFontString() {
      String key;

      switch (mType) {
      case BASETYPE_TRUETYPE:
        // An index of 0 leaves the suffix off: msmincho.ttc with index 1 gives
        // truetype.msmincho.ttc(1), while arial.ttf with index 0 gives truetype.arial.ttf.
        if (mTTCNo == 0)
          key = "truetype." + mPath;
        else
          key = "truetype." + mPath + "(" + mTTCNo + ")";
        break;
      default:
        key = "Invalid Font";
      }
      
      return key;
    }

    public String toString() {
      return baseFontString();
    }

    /**
     * Opens the font as a side effect and leaves it in the BaseFont cache when the open succeeds.
     */
    public boolean isValid() {
      BaseFont baseFont = getBaseFont();
      if (baseFont != null)
        return true;
      else
        return false;
    }

    public BaseFont getBaseFont() {

      String key = baseFontString();
      // Reuses a file already opened under the same key instead of opening it again.
      BaseFont font = (BaseFont)mBaseFonts.get(key);
      
      if (font != null)
        return font;
      
      switch (mType) {
      case BASETYPE_TRUETYPE: {
        try {
          font = new TrueTypeFont(mPath, mTTCNo);
          Logger.log(this, 
                     "TrueType font created: " + mPath + "(" + mTTCNo + ")", 
                     Logger.STATEMENT);
        } catch (IOException e) {
          Logger.log(this, 
                     "Failed to open TrueType font: " + 
                     mPath  + "(" + mTTCNo + ")", Logger.ERROR);
          font = null;
        }
        break;
      }
      default: {
        break;
      }
      }
      // A failed open is not cached, so every later call tries the file again and returns null
      // until it opens.
      if (font != null)
        mBaseFonts.put(key, font);

      return font;
    }
  }

  public OfficeFontFactory() {
    mFonts = new Hashtable();
    mRegistry = new Hashtable();
    mBaseFonts = new Hashtable();
  }

  private void closeFonts() {
    if (mBaseFonts == null)
      return;
    // Each close failure is logged and the loop goes on to the remaining fonts.
    for (Enumeration e = mBaseFonts.keys(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      BaseFont font = (BaseFont)mBaseFonts.get(key);
      try {
        font.close();
        Logger.log(this, key + " closed.", Logger.STATEMENT);
      } catch (IOException exp) {
        Logger.log(exp);
      }
    }
  }
  
  /**
   * Fonts handed out earlier keep references to the base fonts that are closed here.
   */
  public void clear() {
    closeFonts();
    mFonts = new Hashtable();
    mRegistry = new Hashtable();
    mBaseFonts = new Hashtable();
  }
  
  /**
   * Upper-casing makes family lookup case-insensitive; a later registration for the same family
   * and style replaces the earlier one.
   */
  private void putFontDef(String family, int style, FontDef def) {
    String familyU = family.toUpperCase();
    mRegistry.put(familyU + "." + style, def);
    mRegistryChanged = true;
  }
  
  private FontDef getFontDef(String family, int style) {
    String familyU = family.toUpperCase();
    return (FontDef)mRegistry.get(familyU + "." + style);
  }

  public void registerTrueTypeFont(String family, int style,
                                   String path, int ttcno) {
    FontDef def = new FontDef(path, ttcno);
    putFontDef(family, style, def);
  }
  
  /**
   * @param key : font.arial.italic.bold
   * @param val : type1custom.MyArialBold
   *              truetype.C:\windows\fonts\msmincho.ttc(1)
   */
  public void registerFont(String key, String val) {
    StringTokenizer st = new StringTokenizer(key, ".");
    String family, style, weight;

    // Any style other than italic and any weight other than bold count as plain, so
    // font.arial.italic.bold gives 2|1 = 3.
    int styleVal = PLAIN;
    try {
      st.nextToken();// skip 'font'
      family = st.nextToken();
      style = st.nextToken();
      weight = st.nextToken();
      if (style.equals("italic")) {
        styleVal |= ITALIC;
      }
      if (weight.equals("bold")) {
        styleVal |= BOLD;
      }
    } catch (NoSuchElementException ex) {
      // Keys with fewer than four dot-separated parts land here and are skipped.
      Logger.log("Invalid font property: " + key + "=" + val, Logger.STATEMENT);
      return;
    }

    // Type1 definitions are accepted silently but register nothing.
    if (val.startsWith("type1.") ||
        val.startsWith("type1custom.")) {
      // Ignore.
      return;
    }
    else if (val.startsWith("truetype.")) {
      // Drops the nine-character truetype. prefix.
      String path = val.substring(9);
      // may carry a TTC index, e.g. msmincho.ttc(1)
      int ttcno;
      // Splitting on both parentheses turns msmincho.ttc(1) into the path msmincho.ttc and the
      // index 1; a non-numeric index makes parseInt throw NumberFormatException out of this
      // method.
      st = new StringTokenizer(path, "()");
      path = st.nextToken();
      if (st.hasMoreElements())
        ttcno = Integer.parseInt(st.nextToken());
      else
        ttcno = 0;

      // wildcard support.
      if (style.equals("*") && weight.equals("*")) {
        // With both parts wildcarded, the file is mapped to all four style values 0 to 3.
        registerTrueTypeFont(family, 0, path, ttcno);
        registerTrueTypeFont(family, 1, path, ttcno);
        registerTrueTypeFont(family, 2, path, ttcno);
        registerTrueTypeFont(family, 3, path, ttcno);
      }
      else if (style.equals("*")) {
        // A style wildcard keeps the weight fixed: bold gives 1 and 3, and any other weight gives
        // 0 and 2.
        if (weight.equals("bold")) {
          registerTrueTypeFont(family, 1, path, ttcno);
          registerTrueTypeFont(family, 3, path, ttcno);
        }
        else {// weight=normal
          registerTrueTypeFont(family, 0, path, ttcno);
          registerTrueTypeFont(family, 2, path, ttcno);
        }
      }
      else if (weight.equals("*")) {
        // A weight wildcard keeps the style fixed: italic gives 2 and 3, and any other style gives
        // 0 and 1.
        if (style.equals("italic")) {
          registerTrueTypeFont(family, 2, path, ttcno);
          registerTrueTypeFont(family, 3, path, ttcno);
        }
        else {// style=normal
          registerTrueTypeFont(family, 0, path, ttcno);
          registerTrueTypeFont(family, 1, path, ttcno);
        }
      }
      else {
        registerTrueTypeFont(family, styleVal, path, ttcno);
      }
    }
    else {
      // Values with no recognised prefix are logged and ignored.
      Logger.log("Invalid font property: " + key + "=" + val, Logger.STATEMENT);
      return;
    }
  }
  
  public Font getFont(String family, int style, float size) {
    String familyU = family.toUpperCase();
    // Size is part of the key, so 10f and 10.5f of the same family and style are separate Font
    // objects; the float prints as, for example, 10.0.
    String key = familyU+"." + style + "." + size;

    // Discarding the whole cache here makes fonts requested after any registration use the new
    // definitions.
    if (mRegistryChanged) {
      mFonts = new Hashtable();
      mRegistryChanged = false;
    }
    
    Font font = (Font)mFonts.get(key);
    if (font != null)
      return font;

    FontDef def = getFontDef(familyU, style);
    
    BaseFont baseFont;
    // An unconfigured family still gets a Font, backed by Helvetica; because that Font is cached
    // below, the error is logged once per key until the cache is reset.
    if (def == null) {
      Logger.log("Font is not configured. Please define font for " +
                 family + style2Str(style),
                 Logger.ERROR);
      font = new Font(family, style, size, new Helvetica());
    } else {
      // When the file cannot be opened, getBaseFont returns null and that null is passed to Font
      // unchanged.
      baseFont = def.getBaseFont();
      font = new Font(family, style, size, baseFont);
    }
    
    mFonts.put(key, font);
    return font;
  }

  /**
   * Returns true if a specified font is registered in this
   * factory.
   *
   * @param family font family name.
   * @param style  one of PLAIN, BOLD, ITALIC or combination of BOLD and ITALIC.
   * @return true if the font is registered, false otherwise.
   */
  public boolean isRegistered(String family, int style) {
    FontDef def = getFontDef(family, style);
    if (def != null)
      return true;
    else
      return false;
  }

  /**
   * Turns style bits back into the .style.weight suffix used in font properties; unknown values
   * are logged and treated as plain.
   */
  private String style2Str(int style) {
    switch (style) {
    case PLAIN: return ".normal.normal";
    case BOLD: return ".normal.bold";
    case ITALIC: return ".italic.normal";
    case ITALIC|BOLD: return ".italic.bold";
    default:
      Logger.log("Something wrong. style=" + style, Logger.STATEMENT);
      return ".normal.normal";
    }
  }

  /**
   * Rebuilds property pairs from the registry, so families come back upper-cased and a wildcard
   * registration comes back as one entry per style, e.g.
   * font.ARIAL.italic.bold=truetype.arial.ttf.
   */
  public java.util.Properties getRegisteredFonts() {
    Properties props = new Properties();
    for (Enumeration e = mRegistry.keys(); e.hasMoreElements(); ) {
      String key = (String)e.nextElement();
      FontDef def = (FontDef)mRegistry.get(key);
      String family = "";
      int style = 0;
      // A key that does not parse leaves the family empty and the style 0.
      try {
        StringTokenizer st = new StringTokenizer(key, ".");
        family = st.nextToken();
        style = Integer.parseInt(st.nextToken());
      } catch (Exception ne) { }
      
      props.put("font." + family + style2Str(style), def.toString());
    }

    return props;
  }
}

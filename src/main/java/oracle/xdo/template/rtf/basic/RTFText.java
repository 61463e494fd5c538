package oracle.xdo.template.rtf.basic;

import java.io.UnsupportedEncodingException;

/**
 * A run of text with the font it is drawn in: font family, size in points and style (1 bold,
 * 2 italic, 3 both).
 */
public class RTFText
{
  public static final int STYLE_BOLD = 1;
  public static final int STYLE_ITALIC = 2;

  protected String mText;
  protected String mFont;
  protected float  mSize;
  protected int    mStyle;

  public RTFText(String text, String font, float size, int style)
  {
    mText = text;
    mFont = font;
    mSize = size;
    mStyle = style;
  }

  public String getText()
  {
    return mText;
  }

  public String getFont()
  {
    return mFont;
  }

  public float getSize()
  {
    return mSize;
  }

  public int getStyle()
  {
    return mStyle;
  }

  /**
   * Decodes text whose characters are the bytes of \'hh escapes (codes 0-255) with the code page
   * of the font's character set (\fcharset); character set 0 (ANSI) and 1 (default) use the
   * document's encoding, 2 (symbol) keeps the codes. Text already holding other characters is
   * returned as it is.
   */
  public static String convertString(String text, int lang, String defaultEncoding, int charset)
  {
    byte[] bytes = new byte[text.length()];
    for (int i = 0; i < bytes.length; i++)
    {
      char c = text.charAt(i);
      if (c > 0xff)
        return text;
      // Safe narrowing: c is at most 0xff here, so the byte holds the whole code.
      bytes[i] = (byte) c;
    }
    String encoding = encodingOf(charset);
    if (encoding == null)
      encoding = defaultEncoding != null && defaultEncoding.length() > 0 ? defaultEncoding : "windows-1252";
    else if (encoding.length() == 0)
      return text;
    try
    {
      return new String(bytes, encoding);
    }
    catch (UnsupportedEncodingException e)
    {
      // A charset this JVM lacks leaves one character per byte, undecoded.
      return text;
    }
  }

  /**
   * The encoding of an RTF character set: null for the document's, "" for none (symbol fonts).
   */
  private static String encodingOf(int charset)
  {
    // The names are Java charset names. Character sets 0, 1 and any unlisted one return null, so
    // the document's encoding is used.
    switch (charset)
    {
      case 2: return "";
      case 77: return "x-MacRoman";
      case 128: return "MS932";
      case 129: return "x-windows-949";
      case 130: return "x-Johab";
      case 134: return "GBK";
      case 136: return "x-windows-950";
      case 161: return "windows-1253";
      case 162: return "windows-1254";
      case 163: return "windows-1258";
      case 177: return "windows-1255";
      case 178: return "windows-1256";
      case 186: return "windows-1257";
      case 204: return "windows-1251";
      case 222: return "x-windows-874";
      case 238: return "windows-1250";
      case 255: return "IBM437";
      default: return null;
    }
  }
}

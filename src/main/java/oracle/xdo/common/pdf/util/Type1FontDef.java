package oracle.xdo.common.pdf.util;

/**
 *  Object texts of a standard Type1 font and of the Latin encoding it uses (WinAnsi glyphs as
 *  /Differences). The font refers to the encoding object made last.
 */
public class Type1FontDef
{
  private static final String DIFFERENCES =
    "24 /breve /caron /circumflex /dotaccent /hungarumlaut /ogonek /ring\r"
    + "/tilde 39 /quotesingle 96 /grave 128 /bullet /dagger /daggerdbl\r"
    + "/ellipsis /emdash /endash /florin /fraction /guilsinglleft /guilsinglright\r"
    + "/minus /perthousand /quotedblbase /quotedblleft /quotedblright /quoteleft\r"
    + "/quoteright /quotesinglbase /trademark /fi /fl /Lslash /OE /Scaron\r"
    + "/Ydieresis /Zcaron /dotlessi /lslash /oe /scaron /zcaron 160 /Euro\r"
    + "164 /currency 166 /brokenbar 168 /dieresis /copyright /ordfeminine\r"
    + "172 /logicalnot /.notdef /registered /macron /degree /plusminus\r"
    + "/twosuperior /threesuperior /acute /mu 183 /periodcentered /cedilla\r"
    + "/onesuperior /ordmasculine 188 /onequarter /onehalf /threequarters\r"
    + "192 /Agrave /Aacute /Acircumflex /Atilde /Adieresis /Aring /AE /Ccedilla\r"
    + "/Egrave /Eacute /Ecircumflex /Edieresis /Igrave /Iacute /Icircumflex\r"
    + "/Idieresis /Eth /Ntilde /Ograve /Oacute /Ocircumflex /Otilde /Odieresis\r"
    + "/multiply /Oslash /Ugrave /Uacute /Ucircumflex /Udieresis /Yacute\r"
    + "/Thorn /germandbls /agrave /aacute /acircumflex /atilde /adieresis\r"
    + "/aring /ae /ccedilla /egrave /eacute /ecircumflex /edieresis /igrave\r"
    + "/iacute /icircumflex /idieresis /eth /ntilde /ograve /oacute /ocircumflex\r"
    + "/otilde /odieresis /divide /oslash /ugrave /uacute /ucircumflex\r"
    + "/udieresis /yacute /thorn /ydieresis";

  private String mEncodingObjNo = null;

  public Type1FontDef()
  {
  }

  /**
   *  The encoding object numbered objNo.
   */
  public String getEncodingDef(String objNo)
  {
    // The font objects built later refer to the last encoding made here. Call this first, or the
    // fonts get no /Encoding.
    mEncodingObjNo = objNo;
    // In /Differences, each number sets the code for the glyph names that follow it, one code per
    // name.
    return objNo + " 0 obj\r\n<< /Type /Encoding /Differences [" + DIFFERENCES + "] >>\r\nendobj\r\n";
  }

  /**
   *  The font object numbered objNo for baseFont under the resource name fontName ("/X");
   *  symbol fonts keep their own encoding.
   */
  public String getFontDef(String baseFont, String fontName, String objNo)
  {
    // Zapf and Symbol fonts have their own glyph sets, so no Latin encoding is attached to them.
    String enc = mEncodingObjNo == null || baseFont.startsWith("Zapf") || baseFont.equals("Symbol")
      ? "" : " /Encoding " + mEncodingObjNo + " 0 R";
    // fontName is inserted as given, so it must already start with "/".
    return objNo + " 0 obj\r\n<< /Type /Font /Subtype /Type1 /Name " + fontName + " /BaseFont /"
      + baseFont + enc + " >>\r\nendobj\r\n";
  }
}

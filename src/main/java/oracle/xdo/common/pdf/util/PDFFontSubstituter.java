/*
 * Replaces selected fonts in a parsed PDF with configured TrueType, custom Type1 or core Type1
 * fonts by editing the text of the font objects held in the parser's object storage. The
 * constructors obtain a PDFParser and apply the default core config, and setConfig then adds the
 * substitution, width and password keys to mProperties. process() authenticates the passwords to
 * get a security handler, maps each font-substitute key to a FontValue, finds every object whose
 * /Type starts with /Font, and calls PDFFont.substitute for each font whose decoded /BaseFont name
 * has a mapping. substitute embeds each replacement font once, caches it in the shared tables, and
 * rewrites /Subtype, /BaseFont, the font descriptor and /Widths. Call setConfig before process,
 * process before outputTo, and close last.
 */
package oracle.xdo.common.pdf.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.xdo.common.config.ConfigLocation;
import oracle.xdo.common.config.ConfigReader;
import oracle.xdo.common.font.BaseFont;
import oracle.xdo.common.font.PFBFontParser;
import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.font.Type1CustomFont;
import oracle.xdo.common.font.Type1Font;
import oracle.xdo.common.font.subset.PDFTTFSubset;
import oracle.xdo.common.font.subset.TTFTrueTypeSubset;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.common.pdf.filter.DeflateFilter;
import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.common.util.Hex;
import oracle.xdo.template.pdf.PDFParser;
import oracle.xdo.template.pdf.PDFWriter;
import oracle.xdo.template.pdf.exception.FatalException;
import oracle.xdo.template.pdf.font.FontValue;
import oracle.xdo.template.pdf.scalable.PDFObjectUtil;
import oracle.xdo.template.pdf.util.FPUtil;
import oracle.xdo.template.pdf.util.FormUtil;
import oracle.xdo.template.pdf.util.PDFObjectDictionary;
import oracle.xdo.template.pdf.util.VersionUtil;

/**
 * PDFFontSubstituter replaces fonts of an original PDF with other fonts
 * and changes the font names in the PDF accordingly.
 * The replacing fonts are specified through the setConfig methods.
 *
 * HOWTO:<br>
 * 1) create new PDFFontSubstituter object that is given PDF as inputstream, string, or PDFParser.<br>
 * 2) call setConfig method for setting config file, open password, and permission password.<br>
 * 3) call process() method and process PDF.<br>
 * 4) you can get processed PDF with outputTo() method.<br> <br>
 *
 * Sample:
 *
 * <pre>
 * PDFFontSubstituter sub = new PDFFontSubstituter(pdf_file_path);
 * sub.setConfig("core.cfg");
 * sub.setConfig("pdf-open-password", "Password");
 * sub.setConfig("pdf-permissions-password", "Password");
 * sub.process();
 * sub.outputTo(fileOutputStream);
 * sub.close();
 * </pre>
 * A font to replace is given by a property named "font-substitute." + original_font_name,
 * whose value describes the replacing font.
 */
public class PDFFontSubstituter {

  /**
   * Internal font type codes derived from the /Subtype value in PDFFont's constructor; only the
   * Type1 and TrueType codes can be substituted, and the code appears in the error log for the
   * others.
   */
  private static final int FONTTYPE_UNKNOWN = -1;
  private static final int FONTTYPE_TYPE1 = 1;
  private static final int FONTTYPE_TRUETYPE = 42;
  private static final int FONTTYPE_TYPE3 = 3;
  private static final int FONTTYPE_COMPOSITE = 0;

  /**
   * Subtype names as they appear in the font dictionary; substitute also uses their lengths to
   * know how many characters of the old /Subtype value to overwrite.
   */
  private static final String TRUETYPE_FONT = "/TrueType";
  private static final String TYPE1_FONT = "/Type1";
  private static final String TYPE3_FONT = "/Type3";
  private static final String TYPE0_FONT = "/Type0";


  /**
   * Holds only the keys accepted by setConfig(String, String): font-substitute entries,
   * replace-character-widths and the two password keys.
   */
  private Properties mProperties = null;
  private PDFParser mPDFParser = null;
  /**
   * False when the caller supplied the parser, so close() leaves cleaning that parser to its
   * owner.
   */
  private boolean mParserIsMine = true;
  private PDFObjectDictionary mObjectDictionary = null;
  /**
   * The parser's own object table, keyed by Integer object number; values are object text as
   * String or, for embedded font files written here, raw stream bytes as byte[].
   */
  private Hashtable mObjectStorage = null;

  /**
   * Maps a FontInfo (type, path, TTC index) to the BaseFont loaded for it, so every PDF font
   * mapped to the same replacement shares one loaded and embedded font; close() closes these
   * fonts.
   */
  private Hashtable mFontTable = new Hashtable();
  /**
   * Maps an embedded BaseFont to the object number string of its font file stream; core Type1
   * fonts are never put here because nothing is embedded for them.
   */
  private Hashtable mFontFileTable = new Hashtable();
  /**
   * Maps a BaseFont to the Integer number of a font descriptor created by createFontDesc, so fonts
   * that had no descriptor reuse one new descriptor per replacement font.
   */
  private Hashtable mFontDescTable = new Hashtable();
  /**
   * Maps "fullName.firstChar.lastChar" to the object number of a generated widths array, so
   * identical arrays are written only once.
   */
  private Hashtable mWidthsArrayTable = new Hashtable();

  /**
   * Stays null for an unencrypted PDF; when set, new stream data is encrypted with it before being
   * stored.
   */
  private PDFStandardSecurity mSecurity = null;

  /**
   * replacing font info class
   */
  private class FontInfo extends FontValue {
    /**
     * Zero means the hash has not been computed yet; it is filled lazily from toString().
     */
    private int mHashcode = 0;

    /**
     * Creates FontInfo object from a FontValue object
     */
    public FontInfo(FontValue fontValue) {
      // Only the path, type and TTC index are copied, and these three fields are exactly what
      // equals and hashCode compare.
      fontPath = fontValue.fontPath;
      fontType = fontValue.fontType;
      ttcNo = fontValue.ttcNo;
    }

    public String toString() {
      return fontType + "." + fontPath + "." + ttcNo;
    }

    /**
     * Derived from toString(), which joins the same three fields that equals compares, so equal
     * FontInfo objects always hash alike and hit the same mFontTable entry.
     */
    public int hashCode() {
      if (mHashcode == 0) {
        mHashcode = toString().hashCode();
      }
      return mHashcode;
    }

    /**
     * Two substitutions such as a TrueType path with ttcNo 0 and the same path with ttcNo 1 are
     * different keys, so each collection member is loaded and embedded separately.
     */
    public boolean equals(Object obj) {
      if (obj instanceof FontInfo) {
        FontInfo target = (FontInfo) obj;
        if (target.fontPath.equals(this.fontPath) &&
            target.fontType.equals(this.fontType) &&
            target.ttcNo == this.ttcNo) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * original font info class
   */
  private class PDFFont {
    private int mFontType = FONTTYPE_UNKNOWN;
    private Integer mFontObjNo = null;
    private String mFontObj = null;
    private String mFontDescObj = null;
    private Integer mFontDescObjNo = null;
    private String mFontName = null;

    /**
     * Parses one font object's text: it reads the object number, classifies /Subtype, decodes
     * /BaseFont, and locates the font descriptor, turning an inline descriptor dictionary into a
     * separate object so that later code only has to handle the "/FontDescriptor n 0 R" form.
     */
    public PDFFont(String fontObj) {
      mFontObj = fontObj;
      // The object text begins with its own object number, for example "12 0 obj", so reading the
      // integer at offset 0 gives 12.
      mFontObjNo = new Integer(FormUtil.getInteger(0, fontObj));

      int subTypeIdx = fontObj.indexOf("/Subtype");
      if (subTypeIdx != -1) {
        // The value may be an indirect reference, so the static helper resolves references until
        // it reaches a name; startsWith is used because the returned name may be followed by other
        // characters.
        String subType = PDFFontSubstituter.getNameObject(subTypeIdx + "/Subtype".length(), fontObj, mObjectStorage);
        if (subType.startsWith(PDFFontSubstituter.TYPE1_FONT)) {
          mFontType = FONTTYPE_TYPE1;
        } else if (subType.startsWith(PDFFontSubstituter.TRUETYPE_FONT)) {
          mFontType = FONTTYPE_TRUETYPE;
        } else if (subType.startsWith(PDFFontSubstituter.TYPE3_FONT)) {
          mFontType = FONTTYPE_TYPE3;
        } else if (subType.startsWith(PDFFontSubstituter.TYPE0_FONT)) {
          mFontType = FONTTYPE_COMPOSITE;
        }
      }

      int baseFontIdx = fontObj.indexOf("/BaseFont");
      if (baseFontIdx != -1) {
        // The leading '/' is dropped and #xx escapes are decoded, so "/Arial#20Bold" becomes
        // "Arial Bold", which is the form matched against font-substitute keys in process().
        mFontName = decodeFontName(
            getNameObject(baseFontIdx + "/BaseFont".length(), fontObj, mObjectStorage)
            .substring(1)); // without first /
      }

      int fontDescIdx = fontObj.indexOf("/FontDescriptor");
      if (fontDescIdx != -1) {
        String objNo = FormUtil.getInteger(fontDescIdx + "/FontDescriptor".length(), fontObj);
        // No object number after /FontDescriptor means the descriptor is written inline as a
        // dictionary.
        if (objNo == null || "".equals(objNo)) {
          // Case: /FontDescriptor << ...
          fontDescIdx += "/FontDescriptor".length();
          // Forward whitespaces
          while (Character.isSpaceChar(fontObj.charAt(fontDescIdx))) {
            fontDescIdx++;
          }
          // The inline dictionary is wrapped as a "0 0 obj ... endobj" object and handed to
          // FormUtil.addNewObject; the assigned number is then read from the front of the returned
          // object text.
          String fdescDic = FormUtil.getDictionary(fontDescIdx, fontObj);
          if (fdescDic != null) {
            StringBuffer fontDescBuf = new StringBuffer();
            fontDescBuf.append("0 0 obj\r\n");
            fontDescBuf.append(fdescDic);
            fontDescBuf.append("endobj\r\n");

            mFontDescObj = FormUtil.addNewObject(fontDescBuf.toString(), mObjectDictionary);
            mFontDescObjNo = new Integer(FormUtil.getInteger(0, mFontDescObj));

            // update font object: replace the inline dictionary by a reference
            StringBuffer fontObjBuf = new StringBuffer(mFontObj);
            // The inline dictionary text is replaced by a reference, so "/FontDescriptor << ...
            // >>" becomes "/FontDescriptor  13 0 R" if 13 was assigned; the rewritten font object
            // is stored back so it is the version that later edits start from.
            fontObjBuf = VersionUtil.replace(
                fontObjBuf, fontDescIdx, fontDescIdx + fdescDic.length(),
                " " + mFontDescObjNo + " 0 R");


            mFontObj = fontObjBuf.toString();
            mObjectStorage.put(mFontObjNo, mFontObj);
          }
        } else {
          // Referenced descriptor: its text is taken from object storage and may be null if that
          // number has no entry.
          mFontDescObjNo = new Integer(objNo);
          mFontDescObj = (String) mObjectStorage.get(mFontDescObjNo);
        }
      }
    }

    /**
     * @return  font object number
     */
    public Integer getObectNo() {
      return mFontObjNo;
    }

    /**
     * @return  font type
     */
    public int getFontType() {
      return mFontType;
    }

    /**
     * @return  font name
     */
    public String getFontName() {
      return mFontName;
    }

    /**
     * Builds font descriptor text for a replacement font that the original PDF font did not
     * describe; objNo is passed as "0" and the real number is assigned by addNewObject, and
     * fontFileNo points the descriptor at the embedded file stream.
     */
    private String createFontDesc(BaseFont baseFont, String objNo, String fontFileNo) throws IOException {
      int llx = 0, lly = 0, urx = 0, ury = 0;
      float italicAngle = 0;
      int capHeight = 0;
      int descent = 0;
      int ascent = 0;
      int flags = 0;

      if (baseFont instanceof TrueTypeFont) {
        TrueTypeFont ttf = (TrueTypeFont) baseFont;
        int unitsPerEm = ttf.getUnitsPerEm();
        // TrueType metrics are in font units and are scaled to the 1000-unit PDF glyph space with
        // integer division; an ascender of 1854 with unitsPerEm 2048 gives 1854000 / 2048 = 905.
        ascent = ttf.getAscender() * 1000 / unitsPerEm;
        descent = ttf.getDescender() * 1000 / unitsPerEm;
        capHeight = ttf.getCapHeight() * 1000 / unitsPerEm;
        boolean isFixedPitch = ttf.isFixedPitch();
        italicAngle = ttf.getItalicAngle();

        // symbolic font flag
        flags = 1 << 2;

        // Bit value 1 is the fixed-pitch flag; added to the symbolic bit 4 set above, a
        // fixed-pitch upright font gets 5, and a fixed-pitch italic font gets 4 | 1 | 64 = 69.
        if (isFixedPitch) {
          flags |= 1 << 0;
        }

        // Bit value 64 is the italic flag, set for any nonzero italic angle from the font.
        if (italicAngle != 0) {
          flags |= 1 << 6;
        }

        TrueTypeFont.BoundingBox bbox = ttf.getBoundingBox();
        llx = bbox.mXMin * 1000 / unitsPerEm;
        lly = bbox.mYMin * 1000 / unitsPerEm;
        urx = bbox.mXMax * 1000 / unitsPerEm;
        ury = bbox.mYMax * 1000 / unitsPerEm;
      } else if (baseFont instanceof Type1CustomFont) {
        // Custom Type1 metrics and flags are copied without scaling, so they are taken to be in
        // the 1000-unit space already.
        Type1CustomFont t1 = (Type1CustomFont) baseFont;
        ascent = t1.getAscent();
        descent = t1.getDescent();
        capHeight = t1.getCapHeight();
        flags = t1.getFlags();
        int[] bbox = t1.getBBox();
        llx = bbox[0];
        lly = bbox[1];
        urx = bbox[2];
        ury = bbox[3];
      }

      // StemV is always written as 0.
      int stemV = 0;

      StringBuffer buf = new StringBuffer();
      buf.append(objNo + " 0 obj\r\n");
      buf.append("<<\r\n");
      buf.append("/Type /FontDescriptor\r\n");
      buf.append("/Ascent " + ascent + "\r\n");
      buf.append("/CapHeight " + capHeight + "\r\n");
      buf.append("/Descent " + descent + "\r\n");
      buf.append("/Flags " + flags + "\r\n");
      buf.append("/FontBBox [ " + llx + " " + lly + " " + urx + " " + ury + " ]\r\n");
      buf.append("/FontName " + getNameFromFont(baseFont) + "\r\n");
      buf.append("/ItalicAngle " + italicAngle + "\r\n");
      buf.append("/StemV " + stemV + "\r\n");
      // TrueType programs are referenced through /FontFile2, Type1 programs through /FontFile,
      // matching the stream format that substitute wrote for each.
      if (baseFont instanceof TrueTypeFont) {
        buf.append("/FontFile2 " + fontFileNo + " 0 R\r\n");
      } else {
        buf.append("/FontFile " + fontFileNo + " 0 R\r\n");
      }
      buf.append(">>\r\n");
      buf.append("endobj\r\n");

      return buf.toString();
    }

    /**
     * Writes a widths object whose entries start at firstChar; the result uses "0" as its object
     * number until addNewObject assigns the real one.
     */
    private String createWidthsArray(String objNo, BaseFont font, int firstChar, int lastChar) {
      StringBuffer buf = new StringBuffer();
      buf.append(objNo + " 0 obj\r\n");
      buf.append("[");
      for (int i = firstChar; i <= lastChar; i++) {
        // The width is measured at size 1.0 and scaled by 1000. The loop runs from firstChar
        // through lastChar inclusive, so the defaults 32..255 give 224 entries.
        int width = (int) (font.getWidth(i, 1.0F) * 1000);
        buf.append(width + " ");
      }
      buf.append("]\r\n" + "endobj\r\n");

      return buf.toString();
    }

    /**
     * Writes a complete stream object for a PFB font: all PFB sections are deflated, then
     * encrypted under this object number with generation 0 when the document is encrypted, and
     * /Length is the byte count after both steps, while Length1 to Length3 are the PFB section
     * lengths.
     */
    private void writeType1CustomFont(OutputStream out, Type1CustomFont t1, String objNo) throws IOException {
      PFBFontParser pfb = null;
      byte[] pfbData = null;

      String pfbPath = t1.getPFBPath();
      pfb = new PFBFontParser();
      pfb.parse(new File(pfbPath));
      pfbData = pfb.getFontData().getAllSections();

      StringBuffer buf = new StringBuffer();
      buf.append(objNo + " 0 obj\r\n");

      byte[] data = DeflateFilter.deflate(pfbData);
      if(mSecurity != null) data = mSecurity.encrypt(data, new Integer(objNo), 0);
      // /Length has to be computed from the final bytes, so compression and encryption must both
      // happen before the header is built.
      buf.append("<< /Filter /FlateDecode /Length " + data.length);
      buf.append(" /Length1 " + pfb.getFontData().getLength1());
      buf.append(" /Length2 " + pfb.getFontData().getLength2());
      buf.append(" /Length3 " + pfb.getFontData().getLength3());
      buf.append(">>\r\n");
      buf.append("stream\r\n");

      // The object header and trailer are plain ASCII, written as ISO-8859-1 bytes; the binary
      // stream data goes between them unchanged.
      out.write(buf.toString().getBytes("iso8859-1"));

      out.write(data);

      buf = new StringBuffer();
      buf.append("\r\n");
      buf.append("endstream\r\n");
      buf.append("endobj\r\n");

      out.write(buf.toString().getBytes("iso8859-1"));
      out.flush();

    }

    /**
     * Decodes PDF name escapes where '#' is followed by two hex digits, so "Times#2DRoman" becomes
     * "Times-Roman"; all other characters are copied as they are.
     */
    private String decodeFontName(String src) {
      StringBuffer name = new StringBuffer();
      for (int i = 0; i < src.length(); i++) {
        int c = src.charAt(i);
        if (c == '#') {
          String num = src.substring(i + 1, i + 3);
          name.append((char) Integer.parseInt(num, 16));
          i += 2;
        } else {
          name.append((char) c);
        }
      }
      return name.toString();
    }

    /**
     * Core Type1 fonts keep their logical name; other fonts build a PDF name from the full name,
     * escaping characters that would end or break a name.
     */
    private String getNameFromFont(BaseFont baseFont) {
      StringBuffer name = new StringBuffer();
      name.append('/');
      if (baseFont instanceof Type1Font) {
        name.append(((Type1Font) baseFont).getLogicalName());
      } else {
        String fullName = baseFont.getFullName();
        for (int i = 0; i < fullName.length(); i++) {
          int c = fullName.charAt(i);
          // Spaces, control characters and the delimiters '/', '(', ')' and '#' become '#' plus a
          // two-digit hex code, so "Arial Bold" is written as "/Arial#20Bold".
          if (c <= ' ' || c == '/' || c == '(' || c == ')' || c == '#') {
            name.append('#');
            name.append(Hex.hex(c, 2));
          } else if (c >= '!' && c <= '~') {
            name.append((char)c);
          } else {
            // Characters above '~' are not escaped but replaced by 'Z', so "Café" becomes "/CafZ".
            name.append('Z');
          }
        }
      }

      return name.toString();
    }

    /**
     * Replace font to given fontinfo.
     *
     */
    public void substitute(FontInfo fontInfo) {
      // FONTTYPE_TYPE1 or FONTTYPE_TRUETYPE
      if (!(mFontType == FONTTYPE_TYPE1 || mFontType == FONTTYPE_TRUETYPE)) {
        Logger.log(mFontName + " cannot be substituted.  Fonttype = " + mFontType, Logger.ERROR);
        return;
      }
      // Rewrites this font object to use the replacement: it loads or reuses the BaseFont, embeds
      // its file unless it is a core Type1 font, then edits /Subtype, /BaseFont, the descriptor
      // and /Widths in that order and stores the result under the original object number.
      String fontType = fontInfo.fontType;
      BaseFont baseFont = null;

      ByteArrayOutputStream baos = null;

      try {
        // A FontInfo equal to one used earlier returns the font already loaded and embedded for an
        // earlier PDF font.
        baseFont = (BaseFont)mFontTable.get(fontInfo);

        String fontFileNo = null;
        if (baseFont == null) {

          // Any type other than "truetype" or "type1custom" is treated as a core Type1 font, which
          // is referenced by name only and gets no font file stream.
          if (!(fontType.equals("truetype") ||
              fontType.equals("type1custom"))) {
            baseFont = new Type1Font(fontInfo.fontPath);
            Logger.log("Core type1 font : " + baseFont.getFullName(), Logger.STATEMENT);
          } else {
            // An empty placeholder object reserves the font file's number first, because the
            // TrueType writer and the Type1 encryption both need the number before the stream
            // bytes exist; the placeholder is then overwritten in storage with those bytes.
            String newObject = FormUtil.addNewObject("0 0 obj\r\nendobj\r\n", mObjectDictionary);
            fontFileNo = FormUtil.getInteger(0, newObject);

            if (fontType.equals("truetype")) {
              // The canonical path gives the same file the same path string however the config
              // spelled it.
              baseFont = new TrueTypeFont((new File(fontInfo.fontPath)).getCanonicalPath(), fontInfo.ttcNo);
              TTFTrueTypeSubset subset = new TTFTrueTypeSubset((TrueTypeFont) baseFont);
              PDFTTFSubset ttfSubset = new PDFTTFSubset(subset, Integer.parseInt(fontFileNo) - 3);
              ttfSubset.setSecurity(mSecurity);
              baos = new ByteArrayOutputStream();
              ttfSubset.writeFontFile2(baos);
              mObjectStorage.put(new Integer(fontFileNo), baos.toByteArray());
              Logger.log("TrueType font embedded : fontPath = " +
                         fontInfo.fontPath +
                         ", ttcNo = " + fontInfo.ttcNo +
                         ", fontFileObjNo = " + fontFileNo, Logger.STATEMENT);
            } else if (fontType.equals("type1custom")) {
              String pfbPath = null;
              String pfmPath = null;
              String str = fontInfo.fontPath;
              // For custom Type1 fonts the configured path holds both files, separated by ';', for
              // example "pfb=/fonts/a.pfb;pfm=/fonts/a.pfm"; if either part is absent its path
              // stays null, new File throws, and the catch below logs the error without rewriting
              // this font object.
              StringTokenizer st = new StringTokenizer(str, ";");
              while (st.hasMoreElements()) {
                str = st.nextToken();
                if (str.startsWith("pfb=")) {
                  pfbPath = str.substring("pfb=".length());
                } else if(str.startsWith("pfm=")) {
                  pfmPath = str.substring("pfm=".length());
                }
              }

              baseFont = new Type1CustomFont((new File(pfbPath)).getCanonicalPath(), (new File(pfmPath)).getCanonicalPath());
              baos = new ByteArrayOutputStream();
              writeType1CustomFont(baos, (Type1CustomFont)baseFont, fontFileNo);
              mObjectStorage.put(new Integer(fontFileNo), baos.toByteArray());
              Logger.log("Type1 font embedded : pfbPath = ", pfbPath + ", pfmPath = " + pfmPath, Logger.STATEMENT);
            }

            // Recorded so that a later cache hit for this font can find its font file number.
            mFontFileTable.put(baseFont, fontFileNo);
          }

          // Core Type1 fonts are cached too, but without a font file entry, so a cache hit for
          // them yields a null fontFileNo.
          mFontTable.put(fontInfo, baseFont);


          // reuse created fonts
        } else {
          // The cached font's file object is reused, so the font data is embedded once per
          // replacement font however many PDF fonts map to it.
          fontFileNo = (String)mFontFileTable.get(baseFont);
          Logger.log("Using cached font : " +
                     baseFont.getFullName() + ", fontFileObjNo = " + fontFileNo,
                     Logger.STATEMENT);
        }

        // update font object
        StringBuffer fontObjBuf = new StringBuffer(mFontObj);
        Logger.log("Original font object : " + fontObjBuf.toString().trim(), Logger.STATEMENT);
        // The whitespace after /Subtype is skipped so that the replacement starts exactly at the
        // old value's '/'.
        int subTypeIdx = fontObjBuf.indexOf("/Subtype");
        subTypeIdx += "/Subtype".length();
        while (Character.isSpaceChar(fontObjBuf.charAt(subTypeIdx))) {
          subTypeIdx++;
        }
        int subTypeLen = 0;
        // Only Type1 and TrueType reach this point, so the old value is either "/Type1" (6
        // characters) or "/TrueType" (9 characters); for example "/Subtype /TrueType" becomes
        // "/Subtype /Type1" when the replacement is not TrueType.
        if (mFontType == FONTTYPE_TYPE1) {
          subTypeLen = TYPE1_FONT.length();
        } else if (mFontType == FONTTYPE_TRUETYPE) {
          subTypeLen = TRUETYPE_FONT.length();
        }

        String newSubtype = null;
        // mFontType is updated to the new subtype so that the object and this PDFFont agree after
        // the edit.
        if (baseFont instanceof TrueTypeFont) {
          newSubtype = TRUETYPE_FONT;
          mFontType = FONTTYPE_TRUETYPE;
        } else {
          newSubtype = TYPE1_FONT;
          mFontType = FONTTYPE_TYPE1;
        }
        // The replacement is done by character positions, so the old value length must match
        // exactly what was written in the object.
        fontObjBuf = VersionUtil.replace(fontObjBuf, subTypeIdx, subTypeIdx + subTypeLen, newSubtype);

        int baseFontIdx = fontObjBuf.indexOf("/BaseFont");
        baseFontIdx += "/BaseFont".length();
        while (Character.isSpaceChar(fontObjBuf.charAt(baseFontIdx))) {
          baseFontIdx++;
        }
        // The old value may be a name or an indirect reference such as "15 0 R"; either way its
        // whole text is overwritten with the new font's PDF name.
        String baseFontObj = getNameObjectOrReference(baseFontIdx, fontObjBuf.toString());
        fontObjBuf =
            VersionUtil.replace(
            fontObjBuf, baseFontIdx, baseFontIdx + baseFontObj.length(),
            getNameFromFont(baseFont));

        // update font descriptor with embeded font file
        if (!(baseFont instanceof Type1Font)) {
          // An existing descriptor is edited rather than replaced: its /FontName is renamed and
          // its font file reference is changed or added.
          if (mFontDescObj != null) { // existing font descriptor
            StringBuffer fontDescBuf = new StringBuffer(mFontDescObj);
            Logger.log("Original font descriptor : " + fontDescBuf.toString().trim(), Logger.STATEMENT);
            int fontNameIdx =  fontDescBuf.indexOf("/FontName");
            fontNameIdx += "/FontName".length();
            while (Character.isSpaceChar(fontDescBuf.charAt(fontNameIdx))) {
              fontNameIdx++;
            }
            String fontName = getNameObjectOrReference(fontNameIdx, fontDescBuf.toString());
            fontDescBuf =
                VersionUtil.replace(
                fontDescBuf, fontNameIdx, fontNameIdx + fontName.length(),
                getNameFromFont(baseFont));

            // indexOf("/FontFile") also finds "/FontFile2" and "/FontFile3"; the start index is
            // kept so the whole key, number and "R" can be replaced as one span.
            int fontFileIdx = fontDescBuf.indexOf("/FontFile");
            int fontFileIdxStart = fontFileIdx;
            if (fontFileIdx != -1) { // replace existent font file reference
              fontFileIdx += "/FontFile".length();
              // Skips the one-digit suffix of /FontFile2 or /FontFile3 so the object number is
              // read after it.
              if (fontDescBuf.charAt(fontFileIdx) == '2' || fontDescBuf.charAt(fontFileIdx) == '3') {
                fontFileIdx += 1;
              }
              while (Character.isSpaceChar(fontDescBuf.charAt(fontFileIdx))) {
                fontFileIdx++;
              }
              // The span ends just after the first 'R' following the number, covering text such as
              // "/FontFile2 12 0 R".
              int fontFileIdxEnd = fontDescBuf.indexOf("R", fontFileIdx) + 1;
              String descFontFileNo = FormUtil.getInteger(fontFileIdx, fontDescBuf.toString());
              // When the descriptor already references this font file, it is left as is.
              if (!descFontFileNo.equals(fontFileNo)) {
                String fontFile = null;
                if (baseFont instanceof TrueTypeFont) {
                  fontFile = "/FontFile2";
                } else {
                  fontFile = "/FontFile";
                }

                StringBuffer fileRefBuf = new StringBuffer();
                fileRefBuf.append(fontFile + " ");
                fileRefBuf.append(fontFileNo);
                fileRefBuf.append(" 0 R");

                fontDescBuf = VersionUtil.replace(fontDescBuf, fontFileIdxStart, fontFileIdxEnd, fileRefBuf.toString());

                // The edited descriptor is stored as a new object instead of overwriting the
                // original number, and the font object is pointed at it; the original descriptor
                // object is left unchanged in storage.
                mFontDescObj = FormUtil.addNewObject(fontDescBuf.toString(), mObjectDictionary);
                mFontDescObjNo = new Integer(FormUtil.getInteger(0, mFontDescObj));

                fontDescBuf = new StringBuffer(mFontDescObj);

                // Only the object number after /FontDescriptor is replaced, so "/FontDescriptor 13
                // 0 R" becomes "/FontDescriptor 40 0 R" if 40 was assigned to the edited copy.
                int fontDescIdx = fontObjBuf.indexOf("/FontDescriptor");
                fontDescIdx += "/FontDescriptor".length();
                while (Character.isSpaceChar(fontObjBuf.charAt(fontDescIdx))) {
                  fontDescIdx++;
                }
                String oldFontDescObjNo = FormUtil.getInteger(fontDescIdx, fontObjBuf.toString());
                fontObjBuf =
                    VersionUtil.replace(
                    fontObjBuf,
                    fontDescIdx, fontDescIdx + oldFontDescObjNo.length(),
                    mFontDescObjNo.toString());
              }
            } else {
              // A descriptor without any font file key gets the reference inserted just before its
              // final ">>".
              String fontFile = null;
              if (baseFont instanceof TrueTypeFont) {
                fontFile = "/FontFile2";
              } else {
                fontFile = "/FontFile";
              }

              StringBuffer fileRefBuf = new StringBuffer();
              fileRefBuf.append(fontFile + " ");
              fileRefBuf.append(fontFileNo);
              fileRefBuf.append(" 0 R");

              // lastIndexOf finds the closing ">>" of the outermost dictionary, so the new key is
              // inserted at its top level rather than into a nested dictionary.
              int endIdx = fontDescBuf.lastIndexOf(">>");
              fontDescBuf = VersionUtil.replace(fontDescBuf, endIdx, endIdx, fileRefBuf.toString());
            }
            mFontDescObj = fontDescBuf.toString();
            mObjectStorage.put(mFontDescObjNo, mFontDescObj);
            Logger.log("Font descriptor : " + mFontDescObj.trim(), Logger.STATEMENT);
          } else { // no font descriptor
            // reuse created font descriptor
            mFontDescObjNo = (Integer)mFontDescTable.get(baseFont);
            // A new descriptor is made only once per replacement font; later fonts with no
            // descriptor share the one recorded in mFontDescTable.
            if (mFontDescObjNo == null) {
              // Passing "0" as the number lets addNewObject assign the real one, which is then
              // read from the front of the returned text.
              String fontDesc = createFontDesc(baseFont, "0", fontFileNo);
              mFontDescObj = FormUtil.addNewObject(fontDesc, mObjectDictionary);
              mFontDescObjNo = new Integer(FormUtil.getInteger(0, mFontDescObj));
              mFontDescTable.put(baseFont, mFontDescObjNo);
              Logger.log("New font descriptor : " + mFontDescObj.trim(), Logger.STATEMENT);
            } else {
              mFontDescObj = (String)mObjectStorage.get(mFontDescObjNo);
              Logger.log("Using cached font descriptor : " + mFontDescObj.trim(), Logger.STATEMENT);
            }

            StringBuffer descRefBuf = new StringBuffer();
            descRefBuf.append("/FontDescriptor ");
            descRefBuf.append(mFontDescObjNo.toString());
            descRefBuf.append(" 0 R");
            // The descriptor reference is inserted before the final ">>" of the font dictionary.
            int endIdx = fontObjBuf.lastIndexOf(">>");

            fontObjBuf = VersionUtil.replace(fontObjBuf, endIdx, endIdx, descRefBuf.toString());
          }
        } else { // core type1 font
          // remove font descriptor
          if (mFontDescObj != null) {
            // A core Type1 font needs no descriptor, so "/FontDescriptor n 0 R" is cut out up to
            // and including its 'R'; inline descriptors were already turned into references in the
            // constructor, so this form is the only one present.
            int startIdx, endIdx;
            startIdx = endIdx = fontObjBuf.indexOf("/FontDescriptor");
            endIdx += "/FontDescriptor".length();
            endIdx = fontObjBuf.indexOf("R", endIdx);
            endIdx++;
            fontObjBuf = VersionUtil.replace(fontObjBuf, startIdx, endIdx, "");
          }

          // Clearing both fields keeps this PDFFont consistent with the edited object that no
          // longer has a descriptor.
          mFontDescObj = null;
          mFontDescObjNo = null;
        }

        // update widths
        BaseFont layoutFont = null;
        // Default range used when the font has no /FirstChar or /LastChar, or when widths are not
        // being replaced.
        int firstChar = 32, lastChar = 255;
        // With the flag set, the existing /Widths entry is removed and a new one is built from the
        // replacement font's metrics over the font's own /FirstChar to /LastChar range.
        if ("true".equals(mProperties.get("replace-character-widths"))) {
          layoutFont = baseFont;

          int firstCharIdx = fontObjBuf.indexOf("/FirstChar");
          if (firstCharIdx != -1) {
            firstChar = new Integer(FormUtil.getInteger(firstCharIdx + "/FirstChar".length(), fontObjBuf.toString())).intValue();
          }

          int lastCharIdx = fontObjBuf.indexOf("/LastChar");
          if (lastCharIdx != -1) {
            lastChar = new Integer(FormUtil.getInteger(lastCharIdx + "/LastChar".length(), fontObjBuf.toString())).intValue();
          }

          // An inline array is removed by its text length, a reference up to and including its
          // 'R'; either way the check below then finds no /Widths and builds a new array.
          int widthsIdx = fontObjBuf.indexOf("/Widths");
          if (widthsIdx != -1) {
            int endIdx;
            endIdx = widthsIdx + "/Widths".length();
            while (Character.isSpaceChar(fontObjBuf.charAt(endIdx))) {
              endIdx++;
            }

            String ref = FormUtil.getInteger(endIdx, fontObjBuf.toString());
            // An empty integer result means the value after /Widths is an inline array rather than
            // a reference.
            if (ref == null || "".equals(ref)) {
              String array = FormUtil.getArray(endIdx, fontObjBuf.toString());
              endIdx += array.length();
              fontObjBuf = VersionUtil.replace(fontObjBuf, widthsIdx, endIdx, "");
            } else {
              endIdx = fontObjBuf.indexOf("R", endIdx);
              endIdx++;
              fontObjBuf = VersionUtil.replace(fontObjBuf, widthsIdx, endIdx, "");
            }
          }
        }

        // A /Widths entry is also added when the original font had none, even if widths are not
        // being replaced.
        if (fontObjBuf.indexOf("/Widths") == -1) {
          // create widths array if not specified
          if (layoutFont == null) {
            // Without the replace flag the widths are taken from a core Type1 font named after the
            // original font, not from the replacement.
            layoutFont = new Type1Font(mFontName);
          }

          // The key includes the range, so "Helvetica.32.255" and "Helvetica.0.255" get separate
          // arrays.
          String cacheKey = layoutFont.getFullName() + "." + firstChar + "." + lastChar;
          String widthsObjNo = (String)mWidthsArrayTable.get(cacheKey);
          if (widthsObjNo == null) {
            String widthsObj = createWidthsArray("0", layoutFont, firstChar, lastChar);
            String newObject = FormUtil.addNewObject(widthsObj, mObjectDictionary);
            widthsObjNo = FormUtil.getInteger(0, newObject);
            mWidthsArrayTable.put(cacheKey, widthsObjNo);

            Logger.log("Created widths array for " + cacheKey + ", objNo = " + widthsObjNo, Logger.STATEMENT);
          }


          Logger.log("Widthes array : objNo = " + widthsObjNo +
                     ", layout font = " + layoutFont.getFullName(), Logger.STATEMENT);
          // /Widths, /FirstChar and /LastChar are inserted together before the final ">>", so the
          // range recorded in the dictionary is the one the array was built with.
          int endIdx = fontObjBuf.lastIndexOf(">>");
          String descRefBuf = "/Widths " +
                              widthsObjNo +
                              " 0 R" +
                              "/FirstChar " +
                              firstChar +
                              "/LastChar " +
                              lastChar;
          fontObjBuf = VersionUtil.replace(fontObjBuf, endIdx, endIdx, descRefBuf);
        }

        mFontObj = fontObjBuf.toString();
        // Writing back under the original object number makes every page reference to this font
        // use the rewritten dictionary.
        mObjectStorage.put(mFontObjNo, mFontObj);
        Logger.log("Updated font object : " + mFontObj.trim(), Logger.STATEMENT);
      } catch (Exception e) {
        Logger.log(e, Logger.EXCEPTION);
      } finally {
        try {
          if(baos != null) {
            baos.close();
            baos = null;
          }
        } catch (IOException e) { }
      }
    }
  }

  /**
   * Every public constructor runs this first, so the default core config is applied before any
   * setConfig call and later calls override its keys.
   */
  private PDFFontSubstituter() {
    applyDefaultConfig();
  }

  /**
   * Create PDFParser object by using given PDF InputStream, and create other objects.
   *
   * @param inputPDF  given PDF instance.
   * @exception IOException   can't be paesed by PDFParser.
   * @exception FatalException can't be paesed by PDFParser.
   */
  public PDFFontSubstituter(InputStream inputPDF) throws IOException, FatalException {
    this();
    // The parser is created here and owned by this object, so close() cleans it.
    mPDFParser = createParser(inputPDF);
    mObjectDictionary = mPDFParser.getPDFObjectDictionary();
    mObjectStorage = mPDFParser.getObjectStorage();
  }

  /**
   * Create PDFParser object by using given PDF file, and create other objects.
   *
   * @param inputPDF  given PDF instance.
   * @exception IOException   can't be paesed by PDFParser.
   * @exception FatalException can't be paesed by PDFParser.
   */
  public PDFFontSubstituter(String inputPDF) throws IOException, FatalException {
    this();
    mPDFParser = createParser(inputPDF);
    mObjectDictionary = mPDFParser.getPDFObjectDictionary();
    mObjectStorage = mPDFParser.getObjectStorage();
  }

  /**
   * Create other objects with given PDFParser object.
   *
   * @param parser  PDFParser instance.
   */
  public PDFFontSubstituter(PDFParser parser) {
    this();
    mPDFParser = parser;
    // A supplied parser belongs to the caller and is not cleaned by close().
    mParserIsMine = false;
    mObjectDictionary = mPDFParser.getPDFObjectDictionary();
    mObjectStorage = mPDFParser.getObjectStorage();
  }

  /**
   * The input is read completely into a PDFParser and the stream is closed right after, so no
   * input stream stays open.
   */
  private PDFParser createParser(Object inputPDF) throws IOException, FatalException {
    PDFParser parser = null;
    InputStream is = null;

    is = PDFUtil.getInputStream(inputPDF);
    // The stream is closed only after parsing succeeds.
    parser = new PDFParser(is);
    is.close();
    return parser;
  }

  /**
   * Return default core config properties set when construncting.
   */
  private Properties getDefaultSystemConfig()     {
    Properties props = null;

    // Any error while reading the default config is logged and null is returned, and
    // setConfig(Properties) ignores null, so a missing default config is not fatal.
    try {
      // Get Default core.cfg path from ConfigLocation.
      String defaultCoreConfigPath =
        ConfigLocation.getPath(0);
      // An empty or null path means there is no default core config to read.
      if ((defaultCoreConfigPath != null) &&
          (!"".equals(defaultCoreConfigPath))) {
        // Get special core.cfg file
        props = ConfigReader.read(defaultCoreConfigPath, null);
      }
    } catch (Exception exc) {
      Logger.log(exc);
    } finally {
      return props;
    }
  }

  /**
   *  Set property value by Properties object
   *
   * @issue     Application apply additional(document) config information
   *  on default core-config-file.
   */
  protected void applyDefaultConfig() {
    // Default config keys are filtered by setConfig like any other, so only recognised keys are
    // kept.
    Properties defaultProps = getDefaultSystemConfig();
    setConfig(defaultProps);
  }

  /**
   * Set property value by Properties object
   *
   * @param properties apply configuration to PDFFontSubstituter object property
   */

  public void setConfig(Properties properties) {
    // A null Properties object is ignored.
    if (properties == null)
      return;

    // Each entry goes through setConfig(String, String), so the same key filter and logging apply
    // to whole property sets.
    Enumeration propertyNames = properties.keys();

    while (propertyNames.hasMoreElements()) {
      String propertyName = (String) propertyNames.nextElement();
      setConfig(propertyName, (String) properties.get(propertyName));
    }
  }

  /**
   * Set property value by property name
   *
   * @param propName Configuration property name to apply PDFFontSubstituter object
   * @param propValue Configuration property value to apply PDFFontSubstituter object
   */

  public void setConfig(String propName, String propValue) {
    if (Logger.isEnabled(Logger.STATEMENT)) {
      StringBuffer logBuffer = new StringBuffer();
      logBuffer.append("<=============> PDFFontSubstituter Properties list <=============>");
      logBuffer.append("PropKey : ");
      logBuffer.append(propName);
      logBuffer.append(" ------ ");
      logBuffer.append("PropValue : ");
      // passwords are not written to the log
      logBuffer.append(propName != null && propName.endsWith("-password") ? "********" : propValue);
      Logger.log(logBuffer.toString(), Logger.STATEMENT);
    }

    // Null names or values are logged but not stored.
    if ((propName == null) || (propValue == null)) {
      return;
    }

    // Other keys are ignored; any key starting with "font-substitute" is kept, and process later
    // turns it into a font mapping.
    if (propName.startsWith("font-substitute") ||
        propName.equals("replace-character-widths") ||
        propName.equals("pdf-open-password") ||
        propName.equals("pdf-permissions-password")) {

      if (mProperties == null) {
          mProperties = new Properties();
      }

      mProperties.put(propName, propValue);
    }
  }

  /**
   * Set property value by document-level config file path.
   *
   * @param docLevelConfigPath document-level config file path
   * @throws java.io.IOException Related file I/O IOException
   */
  public void setConfig(String docLevelConfigPath) throws IOException {
    // The file must exist, otherwise FileNotFoundException is thrown before any property is read;
    // a null path is only logged.
    if (docLevelConfigPath != null) {
      if (!(new File(docLevelConfigPath).exists())) {
        throw new FileNotFoundException(docLevelConfigPath + " file is not existed.");
      }
      Properties props = ConfigReader.read(docLevelConfigPath, null);
      setConfig(props);
    } else {
      Logger.log("The setConfig(String) method's argument is null", Logger.STATEMENT);
    }
  }

  /**
   * Get PDFSecurity domain object.
   * And authenticate user/owner password is correct.
   */
  private static PDFStandardSecurity getSecurityObject(PDFParser pdfParser, String userPW, String ownerPW)
      throws Throwable {

    // not encrypted
    if(pdfParser.isEncrypted() == false) return null;

    // Returns null for an unencrypted PDF; otherwise it builds the standard security handler from
    // the /Encrypt dictionary entries /O, /U, /R, /P and /Length and the first file ID, and checks
    // both passwords, throwing SecurityException if either is wrong.
    String encryptionDictionary = null;

    // Get Encrypt dictionary
    String encryptValue = pdfParser.getEncryptValue().trim();
    // An /Encrypt value starting with a digit is an indirect reference such as "7 0 R", whose
    // first token is the object number; any other value is the dictionary itself.
    char ch = encryptValue.charAt(0);
    if('0' <= ch && ch <= '9') {
      StringTokenizer tokenizer = new StringTokenizer(encryptValue);
      String encryptKey = tokenizer.nextToken();
      encryptionDictionary = (String)pdfParser.getObjectStorage().get(new Integer(encryptKey));
    } else {
      encryptionDictionary = encryptValue;
      encryptValue = null;
    }
    // /O and /U are string values, so their delimiters are removed and escape sequences undone to
    // get the raw bytes.
    Hashtable encryptionTable = PDFObjectUtil.parseDictionary(encryptionDictionary);
    String mOValue = FPUtil.deleteBrace((String)encryptionTable.get("/O"));
    byte[] mO = PDFString.unescape(mOValue.getBytes("iso-8859-1"));
    String mRValue = (String)encryptionTable.get("/R");
    int mR = Integer.parseInt(mRValue.trim());
    String mPValue = (String)encryptionTable.get("/P");
    int mP = Integer.parseInt(mPValue.trim());
    String mLengthValue = (String)encryptionTable.get("/Length");
    int mLength = Integer.parseInt(mLengthValue.trim());
    String mUValue = FPUtil.deleteBrace((String)encryptionTable.get("/U"));
    byte[] mU = PDFString.unescape(mUValue.getBytes("iso-8859-1"));
    String[] fileIDs = pdfParser.getFileID();
    // Only the first element of the file ID array is used to build the key.
    byte[] fileID = FPUtil.convertToByteArrayFromFileID(fileIDs[0]);
    PDFStandardSecurity pdfSecurity = null;
    pdfSecurity = new PDFStandardSecurity(userPW, mO, fileID, mR, mP, mLength, true);
    // The user password is checked first, then the owner password; the owner password must also be
    // given and correct, not only the open password.
    if(pdfSecurity.authenticateUserPassword(mU) == false) throw new SecurityException("Error: user password is incorrect!!");
    Logger.log("user password is correct.", Logger.STATEMENT);

    if(pdfSecurity.authenticateOwnerPassword(ownerPW) == false) throw new SecurityException("Error: owner password is incorrect!!");
    Logger.log("owner password is correct.", Logger.STATEMENT);

    return pdfSecurity;
  }

  /**
   * Converts each "font-substitute.<font name>" property into an entry from the original font name
   * to the parsed replacement FontValue.
   */
  private static Hashtable mapFontFromConfig(Properties configProp) {
    Hashtable fontMap = new Hashtable();


    // Put FontValue on fontMap object, key is fontName
    Enumeration propNames = configProp.propertyNames();
    // "font-substitute" is 15 characters, so the name starts at index 16, after the dot;
    // "font-substitute.Helvetica" maps the key "Helvetica".
    int startFontNameIdx = "font-substitute".length() + 1;
    while (propNames.hasMoreElements()) {
      String propName = (String)propNames.nextElement();
      if (propName.startsWith("font-substitute")) {
        // The resulting key is compared with the decoded /BaseFont name, so names containing
        // escaped characters are written unescaped in the config.
        String baseFontName = propName.substring(startFontNameIdx, propName.length());
        FontValue fontValue = FPUtil.getFontValue(configProp.getProperty(propName));
        fontMap.put(baseFontName, fontValue);
      }
    }

    return fontMap;
  }


  /**
   * Process replacing PDF Font config - you must call after set PDFFontSubstitutor's property.
   *
   * @exception Exception   if PDF permission password is incorrect.
   */
  public void process() throws Exception {

    // Security must be set before any substitution so that newly embedded font streams are
    // encrypted for an encrypted document.
    try {
      mSecurity = getSecurityObject(mPDFParser, (String)mProperties.get("pdf-open-password"), (String)mProperties.get("pdf-permissions-password"));
    } catch(Throwable t) {
      throw new Exception(t);
    }

    // Built from mProperties, so all setConfig calls must come before process.
    Hashtable fontMap = mapFontFromConfig(mProperties);

    // A HashSet, so fonts are processed in no fixed order; each font's edits do not depend on the
    // others except through the shared caches.
    Set fontList = getAllFontObjects();


    // process
    Logger.log("=== Processing substitutions ===", Logger.STATEMENT);
    FontValue fontValue = null;
    Iterator iter = fontList.iterator();
    while (iter.hasNext()) {
      Integer objNo = (Integer)iter.next();
      String fontObj = (String)mObjectStorage.get(objNo);

      // The font object is parsed fresh from storage, so any inline descriptor is split out even
      // when the font has no substitution.
      PDFFont pdfFont = new PDFFont(fontObj);
      String fontName = pdfFont.getFontName();
      Logger.log("Font : name = " + fontName + ", objNo = " + objNo, Logger.STATEMENT);
      fontValue = null;
      // Fonts with no /BaseFont, or whose name has no mapping, are left as they are.
      if (fontName != null &&
          (fontValue = (FontValue)fontMap.get(fontName)) != null) {
        FontInfo fontInfo = new FontInfo(fontValue);
        Logger.log("Substitute with : " + fontInfo, Logger.STATEMENT);
        pdfFont.substitute(fontInfo);
      }
    }

  }

  /**
   * Out processed PDF.
   *
   * @param path   outputfilename want to write.
   * @exception IOException   file not found or PDF data error.
   */
  public void outputTo(String path) throws IOException {
    // The file stream is closed in the finally block as well, so it is released even when writing
    // fails.
    FileOutputStream os = null;
    try {
      os = new FileOutputStream(path);
      outputTo(os);
      os.flush();
      os.close();
    } finally {
      if (os != null) {
        try {
          os.close();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Out processed PDF.
   *
   * @param out   outputstream want to write.
   * @exception IOException   file not found or PDF data error.
   */
  public void outputTo(OutputStream out) throws IOException {
    // The writer is built on the same parser whose object storage substitute edited.
    PDFWriter writer = new PDFWriter(mPDFParser);
    writer.generate(out);
  }

  /**
   * Close the loaded fonts and clean the parser if it was created here.
   *
   */
  public void close() {
    // Closes every loaded replacement font; errors while closing are ignored so all fonts are
    // attempted.
    Iterator iter = mFontTable.keySet().iterator();
    while (iter.hasNext()) {
      BaseFont font = (BaseFont)mFontTable.get(iter.next());
      try {
        font.close();
      } catch (Exception e) {
      }
    }

    // Only a parser created by this object is cleaned.
    if (mParserIsMine) {
      mPDFParser.clean();
    }
  }

  /**
   * Collects the numbers of all string objects whose top-level /Type value starts with "/Font";
   * stream bytes stored as byte[] are skipped.
   */
  private HashSet getAllFontObjects() throws Exception {
    HashSet result = new HashSet();

    Logger.log("Finidng font objects...", Logger.STATEMENT);

    Vector objNumbers = mObjectDictionary.getObjectNumbers();
    for (int i = 0; i < objNumbers.size(); i++) {
      Integer objNumber = (Integer)objNumbers.elementAt(i);
      Object obj = mObjectStorage.get(objNumber);

      if (obj instanceof String) {
          String objStr = (String)obj;
        // The dictionary is read from just after the "obj" keyword.
        int idx = objStr.indexOf("obj");
        if (idx != -1) {
          String dic = FormUtil.getDictionary(idx + 3, objStr);
          if (dic != null) {
            int typeIdx = dic.indexOf("/Type");
            if (typeIdx != -1) {
              // A first match may be a value such as "/Type1" after /Subtype; in "<< /Subtype
              // /Type1 /Type /Font >>" the character after the first match is '1', so the search
              // moves on to the real /Type key.
              char c = dic.charAt(typeIdx + 5);
              if ((!Character.isSpaceChar(c)) && c != '/') {
                typeIdx = dic.indexOf("/Type", typeIdx + 5);
              }
              String type = FormUtil.getNameObject(typeIdx + 5, dic);
              // "/FontDescriptor" also starts with "/Font", so descriptor objects are collected
              // too; one without /BaseFont gets a null name in process and is not substituted.
              if (type != null && type.startsWith("/Font")) {
                result.add(objNumber);
                Logger.log("Font objNumber=" + objNumber, Logger.STATEMENT);
              }
            }
          }
        }
      }
    }

    return result;
  }

  private static String getDictionary(int startIdx, String objOrRef, Hashtable objectStorage) {
    String dic = FormUtil.getDictionary(startIdx, objOrRef);
    String ref = FormUtil.getReference(0, dic);
    if (!"".equals(ref)) {
      Integer objNo = new Integer(FormUtil.getInteger(0, ref));
      String xobjString = (String)objectStorage.get(objNo);
      int objIdx = xobjString.indexOf("obj");
      dic = FormUtil.getDictionary(objIdx + 3, xobjString);
    }

    return dic;
  }

  // Follows references recursively; an object that has already been visited is not followed again.
  private static String getNameObject(int startIdx, String objOrRef, Hashtable objectStorage) {
    return getNameObject(startIdx, objOrRef, objectStorage, new HashSet());
  }

  /**
   * A direct name is returned as is; otherwise a reference such as "15 0 R" is followed and the
   * name is read from just after "obj" in the referenced object.
   */
  private static String getNameObject(int startIdx, String objOrRef, Hashtable objectStorage, Set visited) {
    String name = FormUtil.getNameObject(startIdx, objOrRef);
    if ("".equals(name)) {
      String ref = FormUtil.getReference(startIdx, objOrRef);
      if (!"".equals(ref)) {
        Integer objNo = new Integer(FormUtil.getInteger(0, ref));
        // add returns false for an object already visited, which stops a reference cycle and
        // leaves the empty name as the result.
        if (visited.add(objNo)) {
          String xobjString = (String)objectStorage.get(objNo);
          int objIdx = xobjString.indexOf("obj");
          name = getNameObject(objIdx + 3, xobjString, objectStorage, visited);
        }
      }
    }

    return name;
  }

  /**
   * Returns the name, or the reference text itself such as "15 0 R", so callers can overwrite
   * exactly that many characters with a new name.
   */
  private static String getNameObjectOrReference(int startIdx, String objOrRef) {
    String name = FormUtil.getNameObject(startIdx, objOrRef);
    if ("".equals(name)) {
      String ref = FormUtil.getReference(startIdx, objOrRef);
      if (!"".equals(ref)) {
        name = ref;
      }
    }

    return name;
  }


  /**
   * The main() method of the PDFFontSubstituter.
   *
   * Sample1:<br>
   * PDFFontSubstituter inputPDF.pdf outputPDF.pdf <br> <br>
   *
   * Sample2: <br>
   * PDFFontSubstituter -config sub.prop inputPDF.pdf outputPDF.pdf <br> <br>
   *
   * Sample3: <br>
   * PDFFontSubstituter -openpassword (open password) -ownerpassword (owner password) inputPDF.pdf outputPDF.pdf <br>
   */
  public static void main(String[] args) {
    // Usage is logged through Logger, so the logger is initialised before anything else.
    Logger.init();
    String origin_pdf;
    String new_pdf;

    // The last two arguments are always the input and output paths; all options come before them.
    if (args.length < 2) {
      Logger.log("usage : java oracle.xdo.common.pdf.util.PDFFontSubstituter [-openpassword (open password) -ownerpassword (owner password) -config (config file path)] original_pdffile new_pdffile",
                 Logger.ERROR);
      return;
    }
    // Taking the paths from the end lets any number of options precede them.
    origin_pdf = args[args.length - 2];
    new_pdf = args[args.length - 1];

    try {
      PDFFontSubstituter sub = new PDFFontSubstituter(origin_pdf);
      // Each option consumes the following argument as its value through ++i, and options are
      // applied in the order given after the default config.
      for (int i = 0; i < args.length - 2; i++) {
        if ("-openpassword".equalsIgnoreCase(args[i])) {
          sub.setConfig("pdf-open-password", args[++i]);
        } else if ("-ownerpassword".equalsIgnoreCase(args[i])) {
          sub.setConfig("pdf-permissions-password", args[++i]);
        } else if ("-config".equalsIgnoreCase(args[i])) {
          sub.setConfig(args[++i]);
        }
      }
      // The command runs the steps in the required order: configure, process, write, then close.
      sub.process();
      sub.outputTo(new_pdf);
      sub.close();
    } catch (Exception e) {
      Logger.log(e, Logger.EXCEPTION);
    }
  }

}

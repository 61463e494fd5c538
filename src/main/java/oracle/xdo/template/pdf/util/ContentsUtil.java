/*
 * Applies document-wide edits to the object texts a PDFParser holds in its object storage, keyed
 * by object number. Page numbers and watermarks add a font to each page's resources and store a
 * new content stream object. That stream is linked into the page's /Contents, either before the
 * page's own streams or after them with those streams wrapped in q/Q. Encryption runs the strings
 * and streams of every in-use object through PDFStandardSecurity, and only then stores the
 * /Encrypt dictionary and sets the parser's encrypt reference and file ID. Decryption reverses
 * this and frees the encryption object.
 */
package oracle.xdo.template.pdf.util;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.pdf.PDFString;
import oracle.xdo.common.security.PDFPermissions;
import oracle.xdo.common.security.PDFStandardSecurity;
import oracle.xdo.template.pdf.PDFParser;
import oracle.xdo.template.pdf.font.FontController;
import oracle.xdo.template.pdf.object.Contents;
import oracle.xdo.template.pdf.object.Page;
import oracle.xdo.template.pdf.scalable.PDFObjectUtil;

/**
 *  Document-wide changes to the object texts of a parsed PDF: watermarks, page numbers,
 *  encryption with the standard security handler (pdf-security properties) and its removal.
 */
public class ContentsUtil
{
  /**
   * Captures the object number of a reference "n g R" at the start of a value; the generation is
   * matched but not kept.
   */
  private static final Pattern REF = Pattern.compile("^\\s*(\\d+)\\s+\\d+\\s+R");

  private PDFParser mParser;
  /**
   * Optional; setWaterMark creates its own FontController when none is set.
   */
  private FontController mFontCtr;

  public ContentsUtil(PDFParser parser)
  {
    mParser = parser;
  }

  public void setFontController(FontController fontCtr)
  {
    mFontCtr = fontCtr;
  }

  /**
   *  Encrypt the document with the pdf-security properties (see encryptPDF).
   */
  public void setSecurity(Properties props)
  {
    // Works on a copy so the caller's properties are not changed, and sets the "pdf-security"
    // switch to true when the caller left it out.
    Properties sec = new Properties();
    sec.putAll(props);
    if (sec.getProperty("pdf-security") == null)
      sec.setProperty("pdf-security", "true");
    encryptPDF(sec);
  }

  /**
   *  Number the pages: "FieldValue" (first number), "pageNumberStartIdx" (index of the first
   *  numbered page), "pageNumberStartPos" (String[] x, y), "FontName" and "FontKey" (the font
   *  object), "FontSize" (Float).
   */
  public void addPageNumbers(Hashtable table)
  {
    PDFObjectDictionary dict = new PDFObjectDictionary(mParser);
    Vector pageKeys = FormUtil.getPageKeys(mParser.getRootKey(), mParser.getObjectStorage());
    // Both values are strings; a missing or non-numeric one throws.
    int start = Integer.parseInt(((String)table.get("pageNumberStartIdx")).trim());
    int number = Integer.parseInt(((String)table.get("FieldValue")).trim());
    String[] pos = (String[])table.get("pageNumberStartPos");
    String font = (String)table.get("FontName");
    // A negative start counts as 0, and number rises by one per page: with start 2 and FieldValue
    // 1 the third page shows 1 and the fourth shows 2.
    for (int i = Math.max(0, start); i < pageKeys.size(); i++, number++)
    {
      Integer pageKey = (Integer)pageKeys.elementAt(i);
      // The font is referred to with generation 0.
      addFont(pageKey, font, table.get("FontKey") + " 0 R", dict);
      // FontSize is a Float, so a size of 10 is written as "10.0 Tf"; the page number is written
      // as a literal string.
      String content = "BT " + font + " " + table.get("FontSize") + " Tf " + pos[0] + " " + pos[1]
        + " Td (" + number + ") Tj ET";
      // With false, the number is drawn after the page's own contents, which are first enclosed in
      // q/Q.
      addContent(pageKey, content, false, dict);
    }
  }

  /**
   *  Put a watermark on the pages (pageKeys) under their contents: an image ("bg.Image.Value"
   *  stream, "bg.image.coords" float[] llx lly urx ury) or a text, either "bg.text.default.value"
   *  (light grey across the middle of the page) or "bg.text.value" with "bg.text.start.pos"
   *  (float[] x, y), "bg.text.angle", "bg.text.color" (float[] r, g, b), "BaseFontName" and
   *  "FontSize" (Integer). "bg.where" (Integer page index, -1 all) limits it to one page.
   */
  public void setWaterMark(Hashtable table, Vector pageKeys)
  {
    PDFObjectDictionary dict = new PDFObjectDictionary(mParser);
    Integer where = (Integer)table.get("bg.where");
    // -1 means every page; otherwise only the page whose index in pageKeys equals bg.where.
    int only = where == null ? -1 : where.intValue();
    InputStream image = (InputStream)table.get("bg.Image.Value");
    float[] coords = (float[])table.get("bg.image.coords");
    if (image != null && coords != null)
    {
      // A zero upper-right x or y ends the call with nothing drawn.
      if (coords[2] == 0 || coords[3] == 0)
        return;
      String[] info = FPUtil.addImage(image, dict);
      // A null result from addImage also ends the call without drawing.
      if (info == null)
        return;
      for (int i = 0; i < pageKeys.size(); i++)
        if (only == -1 || only == i)
          FPUtil.addImageToPage((Integer)pageKeys.elementAt(i), coords, info, dict);
      return;
    }

    String text = (String)table.get("bg.text.default.value");
    boolean byDefault = text != null;
    // The default text is drawn at 55 degrees, 100 points, Helvetica, in grey. A given text starts
    // at 0 degrees unless bg.text.angle says otherwise. The angle must be an integer string,
    // because it is later read with Integer.parseInt.
    String angle = DEFAULT_ANGLE;
    String baseFont = "Helvetica";
    float size = 100;
    float[] rgb = null;
    float[] startPos = null;
    if (!byDefault)
    {
      text = (String)table.get("bg.text.value");
      if (table.get("bg.text.angle") != null)
        angle = ((String)table.get("bg.text.angle")).trim();
      else
        angle = "0";
      if (table.get("BaseFontName") != null)
        baseFont = (String)table.get("BaseFontName");
      if (table.get("FontSize") != null)
        size = ((Integer)table.get("FontSize")).floatValue();
      rgb = (float[])table.get("bg.text.color");
      startPos = (float[])table.get("bg.text.start.pos");
    }
    // No text, or only blanks, draws nothing.
    if (text == null || text.trim().length() == 0)
      return;
    FontController fc = mFontCtr != null ? mFontCtr : new FontController();
    // A TrueType font is used through its alias and its existing font object. Any other name gets
    // a new Type 1 font object, falling back to Helvetica when the controller does not report it
    // as an Adobe Type 1 font.
    boolean ttf = fc.isTTFUsed(baseFont);
    String fontName;
    String fontRef;
    if (ttf)
    {
      fontName = fc.getTTFAliasName(baseFont);
      fontRef = fc.getTTFKey(baseFont) + " 0 R";
    }
    else
    {
      if (!fc.isAdobeType1Font(baseFont))
        baseFont = "Helvetica";
      fontName = FPUtil.getNextFontName();
      // addNewObject renumbers the "0 0 obj" header. Zapf fonts and Symbol get no /Encoding, so
      // they keep their built-in one.
      String obj = FormUtil.addNewObject("0 0 obj\r\n<< /Type /Font /Subtype /Type1 /BaseFont /"
        + baseFont + (baseFont.startsWith("Zapf") || baseFont.equals("Symbol") ? "" : " /Encoding /WinAnsiEncoding")
        + " >>\r\nendobj\r\n", dict);
      // Reads the new object number from the start of the stored text.
      fontRef = FormUtil.getInteger(0, obj) + " 0 R";
    }
    // TrueType text is shown as hex glyph IDs, other text as an escaped literal string.
    String shown = ttf ? "<" + fc.getGlyfID(baseFont, text) + ">"
      : "(" + PDFString.escape(text) + ")";
    for (int i = 0; i < pageKeys.size(); i++)
    {
      if (only != -1 && only != i)
        continue;
      Integer pageKey = (Integer)pageKeys.elementAt(i);
      float x, y;
      if (startPos != null)
      {
        x = startPos[0];
        y = startPos[1];
      }
      else
      {
        // centred along the diagonal of the page
        float[] box = mediaBox(pageKey);
        // Starts the text half its width back from the page centre along the angle, so its middle
        // lands on the centre. With box 0 0 612 792, angle 55 and width 400: x = 306 - 200*0.574 =
        // 191.3 and y = 396 - 200*0.819 = 232.2.
        double rad = Math.toRadians(Integer.parseInt(angle));
        float half = fc.getTextWidth(baseFont, text, size) / 2;
        x = (float)(box[0] + (box[2] - box[0]) / 2 - half * Math.cos(rad));
        y = (float)(box[1] + (box[3] - box[1]) / 2 - half * Math.sin(rad));
      }
      // Each page gets the font named in its own resources, since the content stream refers to the
      // font by that name.
      addFont(pageKey, fontName, fontRef, dict);
      // q and Q keep the watermark's colour and text matrix from reaching the page's own contents
      // drawn after it.
      StringBuffer c = new StringBuffer("q BT ").append(fontName).append(' ').append(size)
        .append(" Tf ");
      // The text matrix combines rotation by the angle with translation to (x, y).
      c.append(FPUtil.generateTm(FPUtil.productMatrix(FPUtil.getRotateNumbers(Integer.parseInt(angle)),
                                                     FPUtil.getTransNumbers(x, y))));
      // A given colour is set as RGB fill, otherwise a 0.9 grey fill.
      c.append(rgb != null ? " " + rgb[0] + " " + rgb[1] + " " + rgb[2] + " rg " : " 0.9 g ");
      c.append(shown).append(" Tj ET Q");
      // With true, the watermark is drawn first, under the page's own contents.
      addContent(pageKey, c.toString(), true, dict);
    }
  }

  /**
   *  Encrypt every string and stream with the pdf-security properties ("pdf-security" true,
   *  "pdf-open-password", "pdf-permissions-password", "pdf-encryption-level" 1 = RC4 128 bit,
   *  else AES 128 bit, "pdf-printing-allowed", "pdf-changes-allowed", "pdf-enable-copying",
   *  "pdf-enable-accessibility"). False when security is off or the document is already
   *  encrypted.
   */
  public boolean encryptPDF(Properties props)
  {
    Properties sec = FPUtil.getSecurityProps(props);
    // Off unless the switch reads "true", in any case.
    if (sec == null || !"true".equalsIgnoreCase(sec.getProperty("pdf-security")))
      return false;
    if (mParser.isEncrypted())
    {
      Logger.log("The document is already encrypted", Logger.EXCEPTION);
      return false;
    }
    // "1" picks RC4; any other or missing level picks AES.
    boolean rc4 = "1".equals(sec.getProperty("pdf-encryption-level"));
    // Printing and changes are integers, 0 when missing or not numeric; copying defaults to off
    // and accessibility to on.
    int permissions = PDFPermissions.get128BitPermissions(
      number(sec.getProperty("pdf-printing-allowed")), number(sec.getProperty("pdf-changes-allowed")),
      isTrue(sec.getProperty("pdf-enable-copying"), false),
      isTrue(sec.getProperty("pdf-enable-accessibility"), true));
    // An existing file ID is kept, so the key made from its first element matches the ID the
    // trailer carries.
    String[] fileID = mParser.getFileID();
    if (fileID == null)
      fileID = FPUtil.createFileID();
    // An empty user password lets the document open without one.
    String userPW = sec.getProperty("pdf-open-password", "");
    PDFStandardSecurity security = new PDFStandardSecurity(userPW,
      sec.getProperty("pdf-permissions-password"), FPUtil.convertToByteArrayFromFileID(fileID[0]),
      rc4 ? 3 : 4, permissions, 128, true,
      rc4 ? PDFStandardSecurity.ALGORITHM_RC4 : PDFStandardSecurity.ALGORITHM_AES);

    // Runs before the /Encrypt dictionary is stored, so its /O and /U strings stay plain; -1 skips
    // no object.
    crypt(security, true, -1);
    // RC4 is written as V 2, R 3; AES as V 4, R 4 with a crypt filter using AESV2 for both strings
    // and streams.
    String dict = "<< /Filter /Standard /V " + (rc4 ? "2" : "4") + " /R " + (rc4 ? "3" : "4")
      + " /Length 128 /O (" + latin1(PDFString.escape(security.getO())) + ") /U ("
      + latin1(PDFString.escape(security.getU())) + ") /P " + permissions
      + (rc4 ? "" : " /CF << /StdCF << /AuthEvent /DocOpen /CFM /AESV2 /Length 16 >> >>"
                    + " /StrF /StdCF /StmF /StdCF") + " >>";
    String obj = FormUtil.addNewObject(dict, new PDFObjectDictionary(mParser));
    mParser.setEncryptValue(FormUtil.getInteger(0, obj) + " 0 R");
    // The trailer must carry the file ID the key was made from.
    mParser.setFileID(fileID);
    return true;
  }

  /**
   *  Remove the encryption; both passwords must be right (the owner password may be the user
   *  password when the document has no other).
   */
  public boolean decryptPDF(String userPW, String ownerPW)
  {
    String value = mParser.getEncryptValue();
    if (value == null)
      return false;
    // /Encrypt may be a reference or an inline dictionary.
    Matcher m = REF.matcher(value);
    Integer encKey = m.find() ? new Integer(m.group(1)) : null;
    String dictText = encKey == null ? value : (String)mParser.getObjectStorage().get(encKey);
    // Keeps only the body between the object header and endobj.
    if (encKey != null)
      dictText = dictText.substring(dictText.indexOf("obj") + 3, dictText.lastIndexOf("endobj"));
    Hashtable dict = PDFObjectUtil.parseDictionary(dictText);
    // Only the standard security handler is removed.
    if (!"/Standard".equals(trim(dict.get("/Filter"))))
      return false;
    int r = Integer.parseInt(trim(dict.get("/R")));
    // A missing /Length means a 40-bit key.
    int length = dict.get("/Length") == null ? 40 : Integer.parseInt(trim(dict.get("/Length")));
    String[] fileID = mParser.getFileID();
    // /EncryptMetadata counts as true unless it says "false".
    PDFStandardSecurity security = new PDFStandardSecurity(userPW == null ? "" : userPW,
      bytes(trim(dict.get("/O"))), FPUtil.convertToByteArrayFromFileID(fileID == null ? "" : fileID[0]),
      r, Integer.parseInt(trim(dict.get("/P"))), length,
      !"false".equals(trim(dict.get("/EncryptMetadata"))));
    if (r >= 4)
    {
      String cf = (String)dict.get("/CF");
      // From revision 4 on, the algorithm follows /CF: AES when /CF names AESV2 or is absent, RC4
      // otherwise.
      security.setAlgorithm(cf != null && cf.indexOf("/AESV2") < 0
                            ? PDFStandardSecurity.ALGORITHM_RC4 : PDFStandardSecurity.ALGORITHM_AES);
    }
    // An empty or missing owner password is tried as the user password.
    if (!security.authenticateUserPassword(bytes(trim(dict.get("/U"))))
        || !security.authenticateOwnerPassword(ownerPW == null || ownerPW.length() == 0 ? userPW : ownerPW))
    {
      Logger.log("The passwords do not open the document", Logger.EXCEPTION);
      return false;
    }
    // The encryption dictionary itself is skipped, because its strings were never encrypted.
    crypt(security, false, encKey == null ? -1 : encKey.intValue());
    if (encKey != null)
    {
      // Its object is emptied and flagged free, so it no longer counts as in use.
      mParser.getObjectStorage().put(encKey, "");
      int i = mParser.getObjectNumbers().indexOf(encKey);
      if (i >= 0)
        mParser.getAllocFlags().setElementAt("f", i);
    }
    // Clearing the value marks the document as not encrypted.
    mParser.setEncryptValue(null);
    return true;
  }

  // ---------------------------------------------------------------------------

  private static final String DEFAULT_ANGLE = "55";

  /** Add a content stream to the page: first (under its contents) or last (over them). */
  private void addContent(Integer pageKey, String content, boolean first, PDFObjectDictionary dict)
  {
    // addNewObject replaces the "0 0 obj" header with the next free number.
    Contents contents = new Contents("0 0 obj");
    contents.addContent(content);
    String obj = FormUtil.addNewObject(contents.toString(), dict);
    String ref = FormUtil.getInteger(0, obj) + " 0 R";
    Hashtable storage = mParser.getObjectStorage();
    // Page gets the storage so it can read a /Contents array kept in an object of its own. It
    // works on a parsed copy, which is stored back at the end.
    Page page = (Page)Page.createInstance((String)storage.get(pageKey), storage);
    if (first)
      page.addContentToFirst(ref);
    else
    {
      // Enclosing the existing contents in q/Q makes the new stream start from the page's initial
      // graphics state.
      FormUtil.reInitToPage(page, mParser.get_q_ref(), mParser.get_Q_ref());
      page.addContent(ref);
    }
    // The Page edits only its own table, so its text must be stored back.
    storage.put(pageKey, page.toString());
  }

  /** Name the font (ref "n g R") in the page's resources. */
  private void addFont(Integer pageKey, String name, String ref, PDFObjectDictionary dict)
  {
    Hashtable storage = mParser.getObjectStorage();
    // getResourceKey moves inline resources into an object of their own.
    Integer resKey = FormUtil.getResourceKey(pageKey, dict);
    if (resKey == null)
    {
      // When neither the page nor any parent has resources, an empty inline /Resources is inserted
      // before the page's last ">>". A second lookup then moves it out.
      String page = (String)storage.get(pageKey);
      int end = page.lastIndexOf(">>");
      storage.put(pageKey, page.substring(0, end) + " /Resources << >> " + page.substring(end));
      resKey = FormUtil.getResourceKey(pageKey, dict);
    }
    String res = (String)storage.get(resKey);
    // Parses only the dictionary between the header and endobj.
    Hashtable resDict = PDFObjectUtil.parseDictionary(res.substring(res.indexOf("obj") + 3, res.lastIndexOf("endobj")));
    String fonts = (String)resDict.get("/Font");
    Matcher m = fonts == null ? null : REF.matcher(fonts);
    // /Font may point to a font dictionary object; if so, that object is edited instead of the
    // resources.
    if (m != null && m.find())
    {
      // a font dictionary object of its own
      Integer fontsKey = new Integer(m.group(1));
      String text = (String)storage.get(fontsKey);
      Hashtable f = PDFObjectUtil.parseDictionary(text.substring(text.indexOf("obj") + 3, text.lastIndexOf("endobj")));
      // An existing entry of the same name is replaced.
      f.put(name, ref);
      storage.put(fontsKey, text.substring(0, text.indexOf("obj") + 3) + "\r\n" + PDFObjectUtil.makeDictionary(f) + "\r\nendobj\r\n");
      return;
    }
    // An inline /Font, or none at all, is rebuilt inside the resources object.
    Hashtable f = fonts == null ? new Hashtable() : PDFObjectUtil.parseDictionary(fonts);
    f.put(name, ref);
    resDict.put("/Font", PDFObjectUtil.makeDictionary(f));
    storage.put(resKey, res.substring(0, res.indexOf("obj") + 3) + "\r\n" + PDFObjectUtil.makeDictionary(resDict) + "\r\nendobj\r\n");
  }

  /** The page's /MediaBox (inherited too); letter size when there is none. */
  private float[] mediaBox(Integer pageKey)
  {
    Hashtable storage = mParser.getObjectStorage();
    // Walks up the /Parent links until a /MediaBox is found; an empty or missing object stops the
    // walk.
    for (Object key = pageKey; key != null; )
    {
      String text = (String)storage.get(key);
      Hashtable d = text == null || text.length() == 0 ? null
        : PDFObjectUtil.parseDictionary(text.substring(text.indexOf("obj") + 3, text.lastIndexOf("endobj")));
      if (d == null)
        break;
      if (d.get("/MediaBox") != null)
      {
        String[] v = FormUtil.getRectangle((String)d.get("/MediaBox"));
        return new float[] { Float.parseFloat(v[0]), Float.parseFloat(v[1]), Float.parseFloat(v[2]), Float.parseFloat(v[3]) };
      }
      Matcher m = d.get("/Parent") == null ? null : REF.matcher((String)d.get("/Parent"));
      key = m != null && m.find() ? new Integer(m.group(1)) : null;
    }
    // Letter size, 612 by 792 points.
    return new float[] { 0, 0, 612, 792 };
  }

  /** Encrypt or decrypt the strings and streams of every object but skip. */
  private void crypt(PDFStandardSecurity security, boolean encrypt, int skip)
  {
    Hashtable storage = mParser.getObjectStorage();
    Vector numbers = mParser.getObjectNumbers();
    Vector reuse = mParser.getReuseNumbers();
    Vector flags = mParser.getAllocFlags();
    // The number, generation and flag vectors are parallel, so index i describes one object.
    for (int i = 0; i < numbers.size(); i++)
    {
      Integer key = (Integer)numbers.elementAt(i);
      Object obj = storage.get(key);
      // Only objects flagged "n" (in use) are changed, and the object numbered skip is left out.
      if (key.intValue() == skip || !"n".equals(flags.elementAt(i)) || obj == null)
        continue;
      // Stored texts may be byte arrays; ISO-8859-1 keeps each byte as one char.
      String text = latin1(obj);
      if (text.length() == 0)
        continue;
      // Each object's key comes from its number and generation.
      storage.put(key, cryptObject(text, security, encrypt, key.intValue(),
                                   ((Integer)reuse.elementAt(i)).intValue()));
    }
  }

  private static String cryptObject(String text, PDFStandardSecurity security, boolean encrypt,
                                    int objNo, int genNo)
  {
    int head = text.indexOf("obj") + 3;
    int end = text.lastIndexOf("endobj");
    String body = text.substring(head, end);
    int stream = -1;
    int dStart = body.indexOf("<<");
    // A stream is looked for only after a dictionary that opens the body.
    if (dStart >= 0 && body.substring(0, dStart).trim().length() == 0)
    {
      int dEnd = PDFObjectTokenizer.getObjectEndIdx(dStart, body.length(), body);
      int s = dEnd;
      while (s < body.length() && body.charAt(s) <= ' ')
        s++;
      if (body.startsWith("stream", s))
        stream = s;
      if (stream >= 0)
      {
        String dict = body.substring(0, dEnd);
        // The data start after "stream" and its line end: CR LF, LF or CR.
        int data = stream + 6;
        if (body.charAt(data) == '\r') data++;
        if (body.charAt(data) == '\n') data++;
        int dataEnd = body.lastIndexOf("endstream");
        Hashtable d = PDFObjectUtil.parseDictionary(dict);
        String len = d.get("/Length") == null ? null : ((String)d.get("/Length")).trim();
        // A direct /Length that fits gives the data end: data at 100 with /Length 50 and endstream
        // at 152 ends at 150. Otherwise the line end before endstream is dropped.
        if (len != null && len.matches("\\d+") && data + Integer.parseInt(len) <= dataEnd)
          dataEnd = data + Integer.parseInt(len);
        else
        {
          if (body.charAt(dataEnd - 1) == '\n') dataEnd--;
          if (body.charAt(dataEnd - 1) == '\r') dataEnd--;
        }
        byte[] bytes = bytesOf(body.substring(data, dataEnd));
        bytes = encrypt ? security.encrypt(bytes, objNo, genNo) : security.decrypt(bytes, objNo, genNo);
        // Encryption changes the length (AES adds an initialisation vector and padding), so
        // /Length is reset to the new byte count.
        d.put("/Length", String.valueOf(bytes.length));
        // Strings in the stream dictionary are encrypted or decrypted as well.
        String newDict = cryptStrings(PDFObjectUtil.makeDictionary(d), security, encrypt, objNo, genNo);
        return text.substring(0, head) + "\r\n" + newDict + "\r\nstream\r\n" + latin1(bytes)
          + "\r\nendstream\r\nendobj\r\n";
      }
    }
    // Objects without a stream only have their strings changed.
    return text.substring(0, head) + cryptStrings(body, security, encrypt, objNo, genNo)
      + text.substring(end);
  }

  /** The text with each literal or hex string replaced by its (de)crypted bytes in hex. */
  private static String cryptStrings(String s, PDFStandardSecurity security, boolean encrypt,
                                     int objNo, int genNo)
  {
    StringBuffer out = new StringBuffer();
    int i = 0;
    while (i < s.length())
    {
      char c = s.charAt(i);
      int e;
      byte[] b = null;
      if (c == '(')
      {
        // The tokenizer finds the matching close of nested parentheses.
        e = PDFObjectTokenizer.getObjectEndIdx(i, s.length(), s);
        b = PDFString.unescape(bytesOf(s.substring(i + 1, e - 1)));
      }
      else if (c == '<' && (i + 1 >= s.length() || s.charAt(i + 1) != '<'))
      {
        e = s.indexOf('>', i) + 1;
        b = bytes(s.substring(i, e));
      }
      else if (c == '<' || c == '>')
        e = i + 2;
      else
        e = i + 1;
      if (b == null)
        out.append(s, i, e);
      else
      {
        b = encrypt ? security.encrypt(b, objNo, genNo) : security.decrypt(b, objNo, genNo);
        // The output is always hex, so crypted bytes need no escaping: "(ab)" becomes "<", the hex
        // of its crypted bytes, then ">".
        out.append('<').append(FPUtil.toHexString(b)).append('>');
      }
      i = e;
    }
    return out.toString();
  }

  /** The bytes of a literal "(..)" or hex "<..>" string. */
  private static byte[] bytes(String str)
  {
    if (str.startsWith("("))
      return PDFString.unescape(bytesOf(str.substring(1, str.length() - 1)));
    String hex = str.substring(1, str.length() - 1).replaceAll("\\s", "");
    // An odd last hex digit is completed with 0: "<ABC>" gives the bytes AB C0.
    if (hex.length() % 2 == 1)
      hex += "0";
    return FPUtil.convertToByteArrayFromFileID(hex);
  }

  private static String trim(Object value)
  {
    return value == null ? null : ((String)value).trim();
  }

  private static int number(String value)
  {
    // Missing or non-numeric values count as 0.
    try
    {
      return value == null ? 0 : Integer.parseInt(value.trim());
    } catch (NumberFormatException e)
    {
      return 0;
    }
  }

  private static boolean isTrue(String value, boolean dflt)
  {
    // A missing value takes dflt; any text but "true" (in any case) is false.
    return value == null ? dflt : "true".equalsIgnoreCase(value.trim());
  }

  private static byte[] bytesOf(String s)
  {
    try
    {
      // ISO-8859-1 maps chars 0 to 255 one to one onto bytes, and every Java platform supports it.
      return s.getBytes("ISO-8859-1");
    } catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }

  private static String latin1(Object obj)
  {
    try
    {
      // Byte arrays are read as ISO-8859-1; strings are returned as they are.
      return obj instanceof byte[] ? new String((byte[])obj, "ISO-8859-1") : (String)obj;
    } catch (UnsupportedEncodingException e)
    {
      throw new IllegalStateException(e);
    }
  }
}

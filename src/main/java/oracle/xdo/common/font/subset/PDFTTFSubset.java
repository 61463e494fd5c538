package oracle.xdo.common.font.subset;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.zip.Deflater;

import oracle.xdo.common.font.TrueTypeFont;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.security.PDFStandardSecurity;

/**
 * Writes a TrueType font subset as a PDF composite font: a Type0 font with the Identity-H
 * encoding, whose text strings are glyph indexes. The objects are numbered from firstObjNo on:
 * <pre>
 *   firstObjNo     Type0 font
 *   firstObjNo + 1 CIDFontType2 font (glyph widths, CIDToGIDMap /Identity)
 *   firstObjNo + 2 font descriptor
 *   firstObjNo + 3 font file (FontFile2 stream of the subset)
 *   firstObjNo + 4 ToUnicode CMap
 *   firstObjNo + 5 CIDSet (only written for PDF/A, see setGenCIDSet)
 * </pre>
 * Each write method writes one whole object and returns the number of bytes written.
 */
public class PDFTTFSubset
{
  private TTFTrueTypeSubset mSubset;
  private TrueTypeFont mFont;
  private int mFirstObjNo;
  private PDFStandardSecurity mSecurity = null;
  private boolean mGenCIDSet = false;
  /** Font name with its subset tag, as a PDF name without the slash. */
  private String mFontName;

  public PDFTTFSubset(TTFTrueTypeSubset subset, int firstObjNo)
  {
    mSubset = subset;
    mFont = subset.getFont();
    mFirstObjNo = firstObjNo;
    String name = toPDFName(mFont.getFullName());
    // A subset font's name starts with six upper-case letters and '+'.
    int h = (name + firstObjNo).hashCode() & 0x7fffffff;
    StringBuffer tag = new StringBuffer();
    for (int i = 0; i < 6; i++) {
      tag.append((char)('A' + h % 26));
      h /= 26;
    }
    mFontName = tag + "+" + name;
  }

  /** Encrypt the strings and streams written with this security handler (null: none). */
  public void setSecurity(PDFStandardSecurity security)
  {
    mSecurity = security;
  }

  /** Write a CIDSet object (firstObjNo + 5) and name it in the font descriptor, as PDF/A wants. */
  public void setGenCIDSet(boolean genCIDSet)
  {
    mGenCIDSet = genCIDSet;
  }

  /**
   * Add the characters of a text to the subset.
   *
   * @return the text encoded for this font: four hex digits per character (its glyph index)
   */
  public Object addString(String str)
  {
    // Each character becomes at least four hex digits of its glyph index, e.g. glyph 0x2A gives
    // "002A". A failed lookup is logged and written as glyph 0.
    StringBuffer sb = new StringBuffer(str.length() * 4);
    for (int i = 0; i < str.length(); ) {
      int cp = str.codePointAt(i);
      i += Character.charCount(cp);
      int glyph = 0;
      try {
        glyph = mSubset.addChar(cp);
      } catch (IOException e) {
        Logger.log(e);
      }
      String hex = Integer.toHexString(glyph).toUpperCase();
      for (int j = hex.length(); j < 4; j++) {
        sb.append('0');
      }
      sb.append(hex);
    }
    return sb.toString();
  }

  public long writeType0(OutputStream out)
    throws IOException
  {
    return writeObject(out, mFirstObjNo,
      "<< /Type /Font /Subtype /Type0 /BaseFont /" + mFontName +
      " /Encoding /Identity-H /DescendantFonts [ " + ref(1) + " ] /ToUnicode " + ref(4) + " >>\n",
      null);
  }

  public long writeCIDType2(OutputStream out)
    throws IOException
  {
    int objNo = mFirstObjNo + 1;
    int unitsPerEm = mFont.getUnitsPerEm();
    StringBuffer w = new StringBuffer();
    // Starting at -2 makes the first glyph, even glyph 0, open a run. Runs of consecutive glyphs
    // share one width list: glyphs 3, 4 and 7 give "3 [ w3 w4 ] 7 [ w7 ]".
    int last = -2;
    for (Iterator<Integer> it = getGlyphs().keySet().iterator(); it.hasNext(); ) {
      int g = it.next();
      if (g != last + 1) {
        w.append(last >= 0 ? "] " : "").append(g).append(" [");
      }
      // Widths are in 1000 units per em: advance 1024 with unitsPerEm 2048 gives 500.
      w.append(' ').append(mFont.getAdvanceWidth(g) * 1000 / unitsPerEm);
      last = g;
    }
    if (last >= 0) {
      w.append(" ]");
    }
    return writeObject(out, objNo,
      "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /" + mFontName +
      " /CIDSystemInfo << /Registry " + string("Adobe", objNo) + " /Ordering " +
      string("Identity", objNo) + " /Supplement 0 >> /FontDescriptor " + ref(2) +
      " /DW 1000 /W [ " + w + " ] /CIDToGIDMap /Identity >>\n",
      null);
  }

  public long writeFontDesc(OutputStream out)
    throws IOException
  {
    int unitsPerEm = mFont.getUnitsPerEm();
    TrueTypeFont.BoundingBox bbox = mFont.getBoundingBox();
    float italicAngle = mFont.getItalicAngle();
    int flags = 0x04;  // symbolic: glyphs are reached by index, not by a standard encoding
    if (mFont.isFixedPitch()) {
      // FixedPitch flag.
      flags |= 0x01;
    }
    if (italicAngle != 0) {
      // Italic flag.
      flags |= 0x40;
    }
    return writeObject(out, mFirstObjNo + 2,
      "<< /Type /FontDescriptor /FontName /" + mFontName + " /Flags " + flags +
      " /FontBBox [ " + bbox.mXMin * 1000 / unitsPerEm + " " + bbox.mYMin * 1000 / unitsPerEm +
      " " + bbox.mXMax * 1000 / unitsPerEm + " " + bbox.mYMax * 1000 / unitsPerEm + " ]" +
      " /ItalicAngle " + italicAngle +
      " /Ascent " + mFont.getAscender() * 1000 / unitsPerEm +
      " /Descent " + mFont.getDescender() * 1000 / unitsPerEm +
      " /CapHeight " + mFont.getCapHeight() * 1000 / unitsPerEm +
      " /StemV 0 /FontFile2 " + ref(3) + (mGenCIDSet ? " /CIDSet " + ref(5) : "") + " >>\n",
      null);
  }

  public long writeFontFile2(OutputStream out)
    throws IOException
  {
    byte[] font = mSubset.getSubsetData();
    // Length1 is the font's size before deflating; writeObject adds /Length for the stored bytes.
    return writeObject(out, mFirstObjNo + 3, "/Length1 " + font.length, font);
  }

  public long writeToUnicode(OutputStream out)
    throws IOException
  {
    StringBuffer cmap = new StringBuffer();
    cmap.append("/CIDInit /ProcSet findresource begin\n12 dict begin\nbegincmap\n");
    cmap.append("/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def\n");
    cmap.append("/CMapName /Adobe-Identity-UCS def\n/CMapType 2 def\n");
    cmap.append("1 begincodespacerange\n<0000> <FFFF>\nendcodespacerange\n");
    StringBuffer block = new StringBuffer();
    int count = 0;
    for (Map.Entry<Integer, Integer> e : getGlyphs().entrySet()) {
      int ch = e.getValue();
      // Glyphs with no character get no mapping: .notdef, or the whole font when nothing was
      // added.
      if (ch < 0) {
        continue;
      }
      block.append('<').append(hex4(e.getKey())).append("> <");
      // Characters beyond U+FFFF are written as a UTF-16 surrogate pair, e.g. U+1F600 as
      // <D83DDE00>.
      for (char c : Character.toChars(ch)) {
        block.append(hex4(c));
      }
      block.append(">\n");
      // A bfchar block may hold at most 100 entries, so each full block is flushed here.
      if (++count == 100) {
        cmap.append(count).append(" beginbfchar\n").append(block).append("endbfchar\n");
        block.setLength(0);
        count = 0;
      }
    }
    if (count > 0) {
      cmap.append(count).append(" beginbfchar\n").append(block).append("endbfchar\n");
    }
    cmap.append("endcmap\nCMapName currentdict /CMap defineresource pop\nend\nend\n");
    return writeObject(out, mFirstObjNo + 4, null, cmap.toString().getBytes("ISO-8859-1"));
  }

  public long writeCIDSet(OutputStream out)
    throws IOException
  {
    boolean[] used = mSubset.getUsedGlyphs();
    // One bit per glyph, rounded up to whole bytes: 10 glyphs take 2 bytes.
    byte[] bits = new byte[(used.length + 7) / 8];
    for (int g = 0; g < used.length; g++) {
      if (used[g]) {
        // Highest bit first: glyphs 0 and 9 set 0x80 in byte 0 and 0x40 in byte 1.
        bits[g / 8] |= (byte)(0x80 >> (g % 8));
      }
    }
    return writeObject(out, mFirstObjNo + 5, null, bits);
  }

  /** The glyphs the PDF text uses (all of them when nothing was added). */
  private SortedMap<Integer, Integer> getGlyphs()
    throws IOException
  {
    if (!mSubset.isEmpty()) {
      return mSubset.getGlyphs();
    }
    // Every glyph, with no character, so the widths cover the whole font that the subset then
    // holds.
    SortedMap<Integer, Integer> all = new java.util.TreeMap<Integer, Integer>();
    for (int g = 0; g < mFont.getNumGlyphs(); g++) {
      all.put(g, -1);
    }
    return all;
  }

  /**
   * Write an object: a dictionary, or when stream data is given a stream (deflated, then
   * encrypted) whose dictionary gets the extra entries.
   */
  private long writeObject(OutputStream out, int objNo, String dict, byte[] stream)
    throws IOException
  {
    // Buffered so that the returned size is exactly what reached out.
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    buf.write((objNo + " 0 obj\n").getBytes("ISO-8859-1"));
    // Without stream data, dict must not be null.
    if (stream == null) {
      buf.write(dict.getBytes("ISO-8859-1"));
    } else {
      // Deflate first, then encrypt. A reader decrypts the stream before applying its filters, so
      // /Length counts the encrypted bytes.
      byte[] data = deflate(stream);
      if (mSecurity != null) {
        data = mSecurity.encrypt(data, objNo, 0);
      }
      buf.write(("<< /Length " + data.length + " /Filter /FlateDecode" +
                 (dict == null ? "" : " " + dict) + " >>\nstream\n").getBytes("ISO-8859-1"));
      buf.write(data);
      buf.write("\nendstream\n".getBytes("ISO-8859-1"));
    }
    buf.write("endobj\n".getBytes("ISO-8859-1"));
    buf.writeTo(out);
    return buf.size();
  }

  private static byte[] deflate(byte[] data)
  {
    Deflater deflater = new Deflater();
    deflater.setInput(data);
    deflater.finish();
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
    byte[] b = new byte[8192];
    // Loop until the whole input is out; deflate may fill b many times.
    while (!deflater.finished()) {
      int n = deflater.deflate(b);
      out.write(b, 0, n);
    }
    // end frees the deflater's native memory.
    deflater.end();
    return out.toByteArray();
  }

  /** A literal string, or a hex string of its encrypted bytes when encrypting. */
  private String string(String s, int objNo)
    throws IOException
  {
    if (mSecurity == null) {
      return "(" + s + ")";
    }
    // Encrypted under the same object number and generation 0 as the object it sits in. The hex
    // form is used because the bytes may hold parentheses or backslashes.
    byte[] data = mSecurity.encrypt(s.getBytes("ISO-8859-1"), objNo, 0);
    StringBuffer sb = new StringBuffer("<");
    for (byte b : data) {
      sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
    }
    return sb.append('>').toString();
  }

  private String ref(int n)
  {
    return (mFirstObjNo + n) + " 0 R";
  }

  private static String hex4(int v)
  {
    String hex = Integer.toHexString(v).toUpperCase();
    // Pads to four digits; longer values are kept whole, e.g. 0x1F600 gives "1F600".
    return "0000".substring(Math.min(hex.length(), 4)) + hex;
  }

  /** A font name as the characters of a PDF name (spaces and delimiters as #xx). */
  private static String toPDFName(String name)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // Example: "Arial Bold" becomes "Arial#20Bold". Characters from 256 up are left out.
      if (c > 32 && c < 127 && "/()<>[]{}%#".indexOf(c) < 0) {
        sb.append(c);
      } else if (c < 256) {
        sb.append('#').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 0xf, 16));
      }
    }
    return sb.toString();
  }
}

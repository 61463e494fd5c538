/*
 * Rasterizes glyph outlines from an OutlineToShape into PCL bitmap soft-font downloads.
 * outputHeader writes a font descriptor under a font ID, and outputGlyph writes one character
 * bitmap for each glyph; each is sent as an escape sequence whose byte count is taken from a
 * temporary buffer. output walks every glyph and opens a new block of 256 character codes whenever
 * the glyph ID reaches a new multiple of 256, recording each glyph's font ID and character code,
 * while outputGlyph records the bitmap width. getFontID, getCharcode and getWidth read those
 * tables afterwards, so they answer only for glyphs already written.
 */
package oracle.xdo.pdf2x.pdf2pcl.fonts;

import java.awt.Shape;
import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.io.TmpOutputStream;
import oracle.xdo.pdf2x.common.fonts.FontUtil;
import oracle.xdo.pdf2x.common.fonts.OutlineToShape;

public class PCLBitmapFont {

  private OutlineToShape mOTS;
  private float mPointSize;
  /**
   * Pixels per em for the point size and DPI, computed once and passed to every metric query on
   * mOTS.
   */
  private float mPpem;
  private int mDPI;

  private java.util.Hashtable mGIDtoChar  = new java.util.Hashtable();
  private java.util.Hashtable mGIDtoFID   = new java.util.Hashtable();
  private java.util.Hashtable mGIDtoWidth = new java.util.Hashtable();

  private int mLastFID = 0;

  public PCLBitmapFont(OutlineToShape ots, float pointSize, int dpi) throws IOException {
    mPointSize = pointSize; 
    mDPI = dpi;

    mOTS = ots; 
    mPpem = FontUtil.getPixelsPerEm(mPointSize, mDPI);
  }

  public float getPointSize() {
    return mPointSize;
  }

  public int getDPI() {
    return mDPI;
  }

  /**
   * Each block's ID is 32767 minus the number of entries already in the shared fontList, and this
   * object is added after every header, so consecutive blocks take descending IDs. Example with an
   * empty list and 300 glyphs: glyphs 0-255 get ID 32767 and codes 0-255, glyph 256 opens ID 32766
   * with code 0, and glyph 299 gets code 43.
   */
  public void output(TmpOutputStream os, java.util.Vector fontList) throws IOException {
    int numGlyphs = mOTS.getNumGlyphs();
    int lastOffset = -1;
    for (int i = 0; i < numGlyphs; i++) {
      int offset = i / 256;
      if (lastOffset != offset) {
        int fid = 32767 - fontList.size();
        // A null name makes the header carry the name "Cache <id>".
        outputHeader(os, fid, null);
        lastOffset = offset;

        mLastFID = fid;
        fontList.add(this);
      }

      int charcode = i % 256;

      mGIDtoChar.put(new Integer(i), new Integer(charcode));
      mGIDtoFID.put(new Integer(i), new Integer(mLastFID));

System.out.println("glyphid=" + i + ",fid=" + mLastFID + ",charcode=" + charcode);

      outputGlyph(os, charcode, i);
    }
  }

  public int getLastFID() {
    return mLastFID;
  }
        
  public void outputGlyph(TmpOutputStream os, int charcode, int glyphID) throws IOException {

    int sum = 0;

    Shape s = mOTS.getShape(glyphID, mPointSize, mDPI);

    // A glyph without a shape writes nothing and records no width, so a later getWidth for it
    // fails on the missing entry.
    if (s == null) return;
   
    os.write(0x1b);
    os.print("*c" + charcode + "E");

    int x      = s.getBounds().x;
    int y      = s.getBounds().y;
    int width  = s.getBounds().width;
    int height = s.getBounds().height;
    mGIDtoWidth.put(new Integer(glyphID), new Integer(width));
    // Bytes per row, rounded up, so a width of 10 gives 1 + 1 = 2. The total is forced to at least
    // one byte, so an empty glyph still sends one data byte.
    int bmw    = width/8 + (width%8 > 0 ? 1 : 0);
    int bml    = height * bmw;
    if (bml == 0) { bml = 1; }
    
    int[] bitmap = new int[bml]; 

    int bmp = 0;
    int h = 0;
    // Samples the shape at each integer pixel of its bounds and packs pixels most significant bit
    // first. With width 10, pixels 0-7 fill one byte and pixels 8-9 set the top two bits of the
    // next; the check after the row then moves to a fresh byte, so every row starts byte-aligned.
    // A width of 16 ends the row with bitpos 0 and skips that extra step.
    for (int cy = y; cy < y + height; cy++) {
      int bitpos = 0;
      for (int cx = x; cx < x + width; cx++) {
        if (s.contains(cx, cy)) {
          bitmap[bmp] |= (1 << (7 - bitpos));
        }
        bitpos++;
        if ((bitpos != 0) && (bitpos % 8 == 0)) {
          bmp++;
          bitpos = 0;
        }
      }
      if (bitpos % 8 != 0) {
        bmp++;
      }
    }


    // The descriptor and bitmap are buffered first because the ESC (s#W prefix needs their total
    // byte count.
    TmpOutputStream tmpout = new TmpOutputStream();
    writeInt(tmpout, 4);        //  downloadGlyphHeaderformat
    writeInt(tmpout, 0);        //  reserved
    writeInt(tmpout, 14);       //  downloadGlyphHeaderSize
    writeInt(tmpout, 1);        //  characterformat
    writeInt(tmpout, 0);        //  fontDescriptorSize
    writeInt(tmpout, 0);        //  orientation
    writeInt16(tmpout, x);      //  leftOrigin
    // Java2D y grows downward, so negating the top of the bounds gives the distance above the
    // baseline.
    writeInt16(tmpout, -y);     //  topOrigin
    writeInt16(tmpout, width);  //  glyphwidth
    writeInt16(tmpout, height); //  glyphheight
    float advanceWidth = mOTS.getAdvanceWidth(glyphID, mPpem);
    // Quarter-dot units, truncated, so 12.6 pixels becomes 50.
    writeInt16(tmpout, (int)(advanceWidth * 4)); //  deviceadvancewidth
    sendBuffer(tmpout, bitmap, bml); 

    os.write(0x1b); 
    os.print("(s" );
    os.print(tmpout.getCurrentPosition() + "");
    os.print("W");
    tmpout.outputTo(os);
    tmpout.close();
  }


  /**
   * Metrics come from mOTS at mPpem and are truncated to integers. Several are scaled by 4, with
   * the cast applied before the multiply, so a pitch of 7.9 pixels is written as 28.
   */
  public void outputHeader(TmpOutputStream os, int fontid, String fontName) throws IOException {

    TmpOutputStream tmpout = new TmpOutputStream();

    int headersize = 68;
    writeInt16(tmpout, headersize);

    int headerformat = 20;
    writeInt(tmpout, headerformat);

    int fonttype = 2;
    writeInt(tmpout, fonttype);

    int stylemsb = 0;
    writeInt(tmpout, stylemsb);

    writeInt(tmpout, 0); // reserved
    
    float baselineposition = mOTS.getAscender(mPpem);
    writeInt16(tmpout, (int)baselineposition);

    float cellwidth = mOTS.getMaxAdvance(mPpem);
    writeInt16(tmpout, (int)cellwidth);

    float cellheight = mOTS.getMaxAdvance(mPpem);
    writeInt16(tmpout, (int)cellheight);

    int orientation = 0;
    writeInt(tmpout, orientation);

    int spacing = 1;
    writeInt(tmpout, spacing);

    int symbolset = 0x155;
    writeInt16(tmpout, symbolset);

    float pitch = mOTS.getAdvanceWidth(0, mPpem);
    writeInt16(tmpout, (int)pitch * 4);

    float height = mOTS.getLineHeight(mPpem);
    writeInt16(tmpout, (int)height * 4);

    float xheight = mOTS.getXHeight(mPpem);
    writeInt16(tmpout, (int)xheight * 4);

    int widthtype = 0;
    writeInt(tmpout, widthtype);

    int stylelsb = 0;
    writeInt(tmpout, stylelsb);

    int strokeweight = 0;
    writeInt(tmpout, strokeweight);

    int typefacelsb = 0;
    writeInt(tmpout, typefacelsb);

    int typefacemsb = 0;
    writeInt(tmpout, typefacemsb);

    int serifstyle = 0;
    writeInt(tmpout, serifstyle);

    int quality = 0;
    writeInt(tmpout, quality);

    int placement = 0;
    writeInt(tmpout, placement);

    float underlineposition = -mOTS.getUnderlineOffset(mPpem);
    writeInt(tmpout, (int)underlineposition);

    int underlinethickness = 1;
    // 3 dots at 300 DPI, 6 at 600 DPI, and 1 for any other resolution.
    if (mDPI == 300) { underlinethickness = 3; }
    else if (mDPI == 600) { underlinethickness = 6; }
    writeInt(tmpout, underlinethickness);

    float textheight = mOTS.getLineHeight(mPpem) * 1.2f;
    writeInt16(tmpout, (int)textheight * 4);

    float textwidth = mOTS.getMaxAdvance(mPpem);
    writeInt16(tmpout, (int)textwidth * 4);

    int firstcode = 0;
    writeInt16(tmpout, firstcode);

    int lastcode = 255;
    writeInt16(tmpout, lastcode);

    int pitchextended = 0;
    writeInt(tmpout, pitchextended);

    int heightextended = 0;
    writeInt(tmpout, heightextended);

    int capheight = 0x555;
    writeInt16(tmpout, capheight);

    writeInt(tmpout, 0xff); writeInt(tmpout, 0xff);
    writeInt(tmpout, 0xff); writeInt(tmpout, 0xff);

    StringBuffer fnbuf = new StringBuffer();

    // A leading "/" is stripped, and a name longer than 16 characters keeps its first 15. Every
    // name is then padded with spaces to 16, so a 20-character name becomes 15 characters plus one
    // space, and a null name gives "Cache 32767" plus five spaces.
    if (fontName != null) {
      if (fontName.startsWith("/")) {
        fontName = fontName.substring(1);
      }
      if (fontName.length() > 16) {
        fontName = fontName.substring(0, 15);
      }
      fnbuf.append(fontName);
    }
    else {
      fnbuf.append("Cache ");
      fnbuf.append(fontid + "");
    }
    int fnlen = fnbuf.length();
    for (int i = 0; i < (16-fnlen); i++) {
      fnbuf.append(' ');
    }

    tmpout.print(fnbuf.toString());

    int xresolution = mDPI;
    writeInt16(tmpout, xresolution);

    int yresolution = mDPI;
    writeInt16(tmpout, yresolution);


    // ESC *c#D makes fontid current, so the ESC )s#W header that follows and the glyphs written
    // after it belong to that ID.
    os.write(0x1b); 
    os.print("*c" + fontid + "D");
    os.write(0x1b); 
    os.print(")s" );
    os.print(tmpout.getCurrentPosition() + "");
    os.print("W");
    tmpout.outputTo(os);
    tmpout.close();
  }


  /**
   * Unboxing a missing entry throws NullPointerException, so call these only for glyphs already
   * written.
   */
  public int getFontID(int glyphID) {
    return ((Integer)(mGIDtoFID.get(new Integer(glyphID)))).intValue();
  }

  public int getCharcode(int glyphID) {
    return ((Integer)(mGIDtoChar.get(new Integer(glyphID)))).intValue();
  }

  public int getWidth(int glyphID) {
    return ((Integer)(mGIDtoWidth.get(new Integer(glyphID)))).intValue();
  }


  private static void writeInt(OutputStream os, int val) throws IOException {
    os.write(val);
  }

  /**
   * Writes the low 16 bits big-endian, so -5 becomes 0xFF then 0xFB.
   */
  private static void writeInt16(OutputStream out, int val) throws IOException {
    int hival = HIBYTE16(val);
    out.write(hival);
    int loval = LOBYTE16(val);
    out.write(loval);
  }

  private static int HIBYTE16(int val) {
    return (val & 0xff00) >> 8;
  }

  private static int LOBYTE16(int val) {
    return (val & 0xff);
  }

  private static int LOWORD32(int x) {
    return x & 0xffff;
  }
  private static int HIWORD32(int x) {
    return (x & 0xffff0000) >> 16;
  }

  private static int LOWORD32(long x) {
    return ((int)x) & 0xffff;
  }

  private static int HIWORD32(long x) {
    return (((int)x) & 0xffff0000) >> 16;
  }


  /**
   * Writes at most numBytes values and stops early at the end of the array; only the low 8 bits of
   * each int are sent.
   */
  private static void sendBuffer(OutputStream pStream, int[] bufferPtr, int numBytes) throws IOException {
    int sum = 0;
    for (int i = 0; i < numBytes && i < bufferPtr.length; i++) {
      pStream.write((byte)(bufferPtr[i] & 0xff));
    }
  }

  private static void sendBuffer(OutputStream pStream, byte[] bufferPtr, int numBytes)
    throws IOException
  {
    int sum = 0;
    for (int i = 0; i < numBytes && i < bufferPtr.length; i++) {
      pStream.write(bufferPtr[i]);
    }
  }

};

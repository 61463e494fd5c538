package oracle.xdo.common.font;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reader of a Printer Font Metrics file (.pfm), the Windows metrics of a Type1 font.
 * Values are in the font's 1000-unit glyph space; descent and underline offset count downwards.
 */
public class PFM
{
  private byte[] mData;

  private String mPostscriptName;
  private int mAscent;
  private int mDescent;
  private int mCapHeight;
  private int mUnderlineOffset;
  private int mUnderlineWidth;
  private int mMaxWidth;
  private int mExternalLeading;
  private int mFirstChar;
  private int mLastChar;
  private int mItalic;
  private int mFlags;
  private int[] mBBox;
  private int[] mWidths;

  public PFM(String path)
    throws IOException
  {
    InputStream in = new FileInputStream(path);
    try {
      mData = in.readAllBytes();
    } finally {
      in.close();
    }
    parse();
  }

  private int word(int off)
    throws IOException
  {
    check(off, 2);
    // Little-endian 16-bit value, unsigned.
    return (mData[off] & 0xff) | ((mData[off + 1] & 0xff) << 8);
  }

  private int sword(int off)
    throws IOException
  {
    // The same bytes read as signed, e.g. 0xFF9C gives -100.
    return (short)word(off);
  }

  private int dword(int off)
    throws IOException
  {
    check(off, 4);
    // Values of 2^31 and up come out negative; check() refuses them once they are used as offsets.
    return word(off) | (word(off + 2) << 16);
  }

  private int byteAt(int off)
    throws IOException
  {
    check(off, 1);
    return mData[off] & 0xff;
  }

  private void check(int off, int len)
    throws IOException
  {
    // Every read passes through here, so a short or corrupt file gives an IOException rather than
    // an index error.
    if (off < 0 || off + len > mData.length) {
      throw new IOException("Invalid PFM data at offset " + off);
    }
  }

  private String string(int off)
    throws IOException
  {
    check(off, 1);
    int end = off;
    // The name runs to a zero byte or to the end of the data; ISO-8859-1 keeps one character per
    // byte.
    while (end < mData.length && mData[end] != 0) {
      end++;
    }
    return new String(mData, off, end - off, "ISO-8859-1");
  }

  private void parse()
    throws IOException
  {
    // PFMHEADER
    int charSet = byteAt(85);
    int pitchAndFamily = byteAt(90);
    mAscent = word(74);
    mExternalLeading = word(78);
    mItalic = byteAt(80);
    mMaxWidth = word(93);
    mFirstChar = byteAt(95);
    mLastChar = byteAt(96);
    // PFMEXTENSION
    int extMetrics = dword(119);
    // These hold file offsets; the tables they point to are read at those offsets directly.
    int extentTable = dword(123);
    int driverInfo = dword(139);
    // EXTTEXTMETRIC
    mCapHeight = sword(extMetrics + 14);
    mDescent = sword(extMetrics + 20);
    mUnderlineOffset = sword(extMetrics + 32);
    mUnderlineWidth = sword(extMetrics + 34);

    mPostscriptName = string(driverInfo);

    // One width per code from first to last char, e.g. 32..255 gives 224; last below first gives
    // none.
    mWidths = new int[Math.max(mLastChar - mFirstChar + 1, 0)];
    // A zero offset means there is no extent table; the widths then stay 0.
    if (extentTable != 0) {
      for (int i = 0; i < mWidths.length; i++) {
        mWidths[i] = word(extentTable + i * 2);
      }
    }

    // PDF font descriptor flags
    mFlags = 0;
    // In the PFM pitch field a clear low bit marks a fixed-pitch font.
    if ((pitchAndFamily & 0x01) == 0) {
      mFlags |= 0x01;             // fixed pitch
    }
    int family = pitchAndFamily & 0xF0;
    if (family == 0x10) {
      mFlags |= 0x02;             // FF_ROMAN: serif
    } else if (family == 0x40) {
      mFlags |= 0x08;             // FF_SCRIPT
    }
    // Exactly one of the symbolic and nonsymbolic bits is always set.
    mFlags |= (charSet == 2) ? 0x04 : 0x20;  // SYMBOL_CHARSET: symbolic, else nonsymbolic
    if (mItalic != 0) {
      // 0x40 is the italic bit of the font descriptor flags.
      mFlags |= 0x40;
    }

    // A PFM carries no bounding box: take it from the widths, ascent and descent.
    mBBox = new int[] { 0, -mDescent, mMaxWidth, mAscent };
  }

  /** PostScript name of the font (the FontName in the PFB). */
  public String getPostscriptName() { return mPostscriptName; }

  public int getAscent() { return mAscent; }

  /** Depth of the lowercase descenders below the baseline (positive). */
  public int getDescent() { return mDescent; }

  public int getCapHeight() { return mCapHeight; }

  /** Distance of the underline below the baseline. */
  public int getUnderlineOffset() { return mUnderlineOffset; }

  public int getUnderlineWidth() { return mUnderlineWidth; }

  public int getMaxWidth() { return mMaxWidth; }

  public int getExternalLeading() { return mExternalLeading; }

  public int getFirstChar() { return mFirstChar; }

  public int getLastChar() { return mLastChar; }

  /** PDF font descriptor flags. */
  public int getFlags() { return mFlags; }

  /** Non-zero for an italic font. */
  public int getItalic() { return mItalic; }

  /** llx, lly, urx, ury */
  public int[] getBBox() { return mBBox; }

  /** Advance widths of the codes getFirstChar() to getLastChar(). */
  public int[] getWidths() { return mWidths; }
}

/*
 * Holds a private copy of one XF record's data and reads each formatting field from it by byte
 * offset and bit mask, using little-endian reads. Nothing is written back, and each getter decodes
 * its field when called.
 */
package oracle.xdo.excel.util.dump;

import oracle.xdo.common.io.LE;

/**
 * A BIFF8 XF record (cell or style format) decoded into its fields: protection, alignment,
 * rotation, indent, borders, diagonal lines and fill.
 */
public class XF
{
  private int mNo;
  private byte[] mData;

  /**
   * The XF number no, from the record data between start and end (inclusive).
   */
  public XF(int no, byte[] data, int start, int end, XFBlock block)
  {
    mNo = no;
    // end is inclusive: start 0 and end 19 copy 20 bytes, so the offsets below count from the
    // first byte of the record data.
    mData = new byte[end - start + 1];
    System.arraycopy(data, start, mData, 0, mData.length);
  }

  public int getXFNo()
  {
    return mNo;
  }

  public byte[] getXFData()
  {
    return mData;
  }

  private int u8(int off)
  {
    return LE.readUInt8(mData, off);
  }

  private int u16(int off)
  {
    return LE.readUInt16(mData, off);
  }

  /**
   * Returns long so the bit-31 mask in getDiagonalUpLine tests a non-negative value.
   */
  private long u32(int off)
  {
    return LE.readUInt32(mData, off);
  }

  /** Whether this is a cell XF (not a cell style XF). */
  public boolean isCellStyle()
  {
    // Bit 2 of the word at offset 4; BStyle.set reads the same bit.
    return (u16(4) & 0x0004) == 0;
  }

  public boolean getLocked()
  {
    return (u16(4) & 0x0001) != 0;
  }

  public boolean getHidden()
  {
    return (u16(4) & 0x0002) != 0;
  }

  public int getHorizontalAlignment()
  {
    return u8(6) & 0x07;
  }

  public boolean getWrapText()
  {
    return (u8(6) & 0x08) != 0;
  }

  public int getVerticalAlignment()
  {
    return (u8(6) >> 4) & 0x07;
  }

  public int getRotation()
  {
    // The whole byte, returned raw as 0-255.
    return u8(7);
  }

  public int getIndentLevel()
  {
    return u8(8) & 0x0F;
  }

  public boolean getShrinkToFit()
  {
    return (u8(8) & 0x10) != 0;
  }

  public boolean getMergeCell()
  {
    return (u8(8) & 0x20) != 0;
  }

  /** 0 context, 1 left-to-right, 2 right-to-left. */
  public int getTextDirection()
  {
    return (u8(8) >> 6) & 0x03;
  }

  public int getLeftBorderStyle()
  {
    return (int)(u32(10) & 0x0F);
  }

  public int getRightBorderStyle()
  {
    return (int)((u32(10) >> 4) & 0x0F);
  }

  public int getTopBorderStyle()
  {
    return (int)((u32(10) >> 8) & 0x0F);
  }

  public int getBottomBorderStyle()
  {
    return (int)((u32(10) >> 12) & 0x0F);
  }

  public int getLeftBorderColor()
  {
    // Example: a word of 0x00C50000 gives left color 0x45 and right color 1, since bit 23 starts
    // the right field.
    return (int)((u32(10) >> 16) & 0x7F);
  }

  public int getRightBorderColor()
  {
    return (int)((u32(10) >> 23) & 0x7F);
  }

  public boolean getDiagonalDownLine()
  {
    return (u32(10) & 0x40000000L) != 0;
  }

  public boolean getDiagonalUpLine()
  {
    return (u32(10) & 0x80000000L) != 0;
  }

  public int getTopBorderColor()
  {
    return (int)(u32(14) & 0x7F);
  }

  public int getBottomBorderColor()
  {
    return (int)((u32(14) >> 7) & 0x7F);
  }

  public int getDiagonalLineColor()
  {
    return (int)((u32(14) >> 14) & 0x7F);
  }

  public int getDiagonalLineStyle()
  {
    return (int)((u32(14) >> 21) & 0x0F);
  }

  public int getFillPattern()
  {
    return (int)((u32(14) >> 26) & 0x3F);
  }

  public int getForegoundFillColor()
  {
    // Low 7 bits of the 16-bit word at offset 18; bits 7-13 hold the background index.
    return u16(18) & 0x7F;
  }

  public int getBackgroundFillColor()
  {
    return (u16(18) >> 7) & 0x7F;
  }
}

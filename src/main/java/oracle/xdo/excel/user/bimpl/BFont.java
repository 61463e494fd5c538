/*
 * Wraps the data bytes of one FONT record and reads or writes its fields in place at fixed
 * little-endian offsets. The height is at 0, the flag bits at 2, the color index at 4, the weight
 * at 6, the underline at 10, the family at 11, the charset at 12 and the name from 14. Colors go
 * through the workbook palette held by the global block.
 */
package oracle.xdo.excel.user.bimpl;

import oracle.xdo.common.io.LE;
import oracle.xdo.excel.user.Font;
import oracle.xdo.excel.user.biff.BIFFString;
import oracle.xdo.excel.user.biff.GlobalBlock;
import oracle.xdo.excel.user.biff.SST;
import oracle.xdo.excel.xlsx.Color;

/**
 * The font of a BIFF cell style, a copy of one FONT record's data: changes stay in this object
 * until it is set on a style.
 */
public class BFont implements Font
{
  private byte[] mData;
  private GlobalBlock mGlobal;

  public BFont(byte[] fontData, GlobalBlock global)
  {
    // A private copy, so edits never touch the array the data was read from.
    mData = fontData.clone();
    mGlobal = global;
  }

  public byte[] getData()
  {
    return mData;
  }

  private boolean flag(int bit)
  {
    return (LE.readUInt16(mData, 2) & bit) != 0;
  }

  private void setFlag(int bit, boolean on)
  {
    int f = LE.readUInt16(mData, 2);
    LE.writeUInt16(on ? f | bit : f & ~bit, mData, 2);
  }

  public double getSize()
  {
    // Height is stored in twentieths of a point: 200 gives 10.0.
    return LE.readUInt16(mData, 0) / 20.0;
  }

  public void setSize(double size)
  {
    // Rounds to the nearest twentieth: 10.5 becomes 210.
    LE.writeUInt16((int)Math.round(size * 20), mData, 0);
  }

  public int getColor()
  {
    return mGlobal.getColor(LE.readUInt16(mData, 4));
  }

  public void setColor(int rgb)
  {
    // -1 is written as index 0x7FFF; any other RGB becomes the closest palette index, so getColor
    // may return a different RGB than the one set.
    LE.writeUInt16(rgb == -1 ? 0x7FFF : mGlobal.getClosestColor(rgb), mData, 4);
  }

  public Color getColorCT()
  {
    int rgb = getColor();
    return rgb == -1 ? new Color() : new Color(rgb);
  }

  public void setColorCT(Color color)
  {
    setColor(color == null ? -1 : color.getRGB());
  }

  public String getFontName()
  {
    return new BIFFString(mData, 14, 8).toString();
  }

  public int getCharset()
  {
    return LE.readUInt8(mData, 12);
  }

  public int getFamily()
  {
    return LE.readUInt8(mData, 11);
  }

  public void setFontNameAndFamily(String fontName, int family, int charset)
  {
    byte[] name = SST.toUnicodeString(fontName, false);
    // Keeps the first 14 bytes and replaces the name, so the array can grow or shrink and getData
    // then returns a new array.
    byte[] d = new byte[14 + name.length];
    System.arraycopy(mData, 0, d, 0, 14);
    System.arraycopy(name, 0, d, 14, name.length);
    d[11] = (byte)family;
    d[12] = (byte)charset;
    mData = d;
  }

  public boolean isBold()
  {
    // Any weight of 700 or more counts as bold; setBold writes only 700 or 400, so other weights
    // are lost.
    return LE.readUInt16(mData, 6) >= 700;
  }

  public void setBold(boolean isBold)
  {
    LE.writeUInt16(isBold ? 700 : 400, mData, 6);
  }

  public boolean isItalic()
  {
    return flag(0x02);
  }

  public void setItalic(boolean isItalic)
  {
    setFlag(0x02, isItalic);
  }

  public boolean isStrikeThrough()
  {
    return flag(0x08);
  }

  public void setStrikeThrough(boolean isStrikeThrough)
  {
    setFlag(0x08, isStrikeThrough);
  }

  public boolean isOutline()
  {
    return flag(0x10);
  }

  public void setOutline(boolean isOutline)
  {
    setFlag(0x10, isOutline);
  }

  public boolean isShadow()
  {
    return flag(0x20);
  }

  public void setShadow(boolean isShadow)
  {
    setFlag(0x20, isShadow);
  }

  public int getUnderlineStyle()
  {
    return LE.readUInt8(mData, 10);
  }

  public void setUnderlineStyle(int underlineStyle)
  {
    mData[10] = (byte)underlineStyle;
  }
}

/*
 * Reads and edits the format of one workbook XF record, named by its number. Getters decode the
 * current XF bytes. Each setter goes through set, which rewrites one bit field in a copy,
 * registers the copy with addXF and moves mXFNo to the returned number. Colors are kept as 7-bit
 * palette indexes: getColor maps them to RGB, and getClosestColor maps RGB back.
 */
package oracle.xdo.excel.user.bimpl;

import oracle.xdo.excel.user.CellStyle;
import oracle.xdo.excel.user.Font;
import oracle.xdo.excel.user.NumberFormat;
import oracle.xdo.excel.user.biff.GlobalBlock;
import oracle.xdo.excel.util.dump.XF;
import oracle.xdo.excel.xlsx.Color;

/**
 * The cell style of one XF record. The getters decode the XF; a setter makes a changed copy of
 * the XF, adds it to the workbook (or finds the same one) and takes its number, so the cells that
 * use the old XF keep their look until this style is set on them.
 */
public class BStyle implements CellStyle
{
  /**
   * Changes with every setter; other BStyle objects built on the old number keep that number.
   */
  private int mXFNo;
  private GlobalBlock mGlobal;

  public BStyle(int xfNo, GlobalBlock global)
  {
    mXFNo = xfNo;
    mGlobal = global;
  }

  public int getXFNo()
  {
    return mXFNo;
  }

  /**
   * Decoded on each call, so getters follow the current mXFNo; end is inclusive, so d.length - 1
   * covers every byte.
   */
  private XF xf()
  {
    byte[] d = mGlobal.getXFData(mXFNo);
    return new XF(mXFNo, d, 0, d.length - 1, null);
  }

  /** Sets width bits at shift of the little-endian field of n bytes at off. */
  private void set(int off, int n, int shift, int width, int value)
  {
    // A clone, so the array getXFData returned is left untouched. The field is read high byte
    // first: bytes 0x21, 0x43 with n = 2 give 0x4321.
    byte[] d = mGlobal.getXFData(mXFNo).clone();
    long v = 0;
    for (int i = n - 1; i >= 0; i--)
      v = (v << 8) | (d[off + i] & 0xFF);
    // Example: setVerticalAlignment(1) has shift 4 and width 3, so mask is 0x70; bits 4-6 are
    // cleared and 0x10 is set. Value bits beyond width are dropped, and long arithmetic keeps
    // shift 31 from turning the value negative.
    long mask = ((1L << width) - 1) << shift;
    v = (v & ~mask) | (((long)value << shift) & mask);
    for (int i = 0; i < n; i++)
      d[off + i] = (byte)(v >> (8 * i));
    // a cell XF of its own: all its attributes are its own, not those of the parent style
    if ((d[4] & 0x04) == 0)
      d[9] |= (byte)0xFC;
    mXFNo = mGlobal.addXF(d);
  }

  private int color(int index)
  {
    return mGlobal.getColor(index);
  }

  /**
   * -1, which rgb returns for a null Color, is stored as index 0x40 without a palette search.
   */
  private int index(int rgb)
  {
    return rgb == -1 ? 0x40 : mGlobal.getClosestColor(rgb);
  }

  private static Color ct(int rgb)
  {
    return rgb == -1 ? new Color() : new Color(rgb);
  }

  private static int rgb(Color c)
  {
    return c == null ? -1 : c.getRGB();
  }

  public int getNumberFormatNo()
  {
    // Bytes 2-3, little-endian: 0xA4, 0x00 gives format 164.
    return mGlobal.getXFData(mXFNo)[2] & 0xFF | (mGlobal.getXFData(mXFNo)[3] & 0xFF) << 8;
  }

  /** @return the format of a FORMAT record, null for a built-in format without one */
  public NumberFormat getNumberFormat()
  {
    String s = mGlobal.getFormatString(getNumberFormatNo());
    return s == null ? null : new BNumberFormat(s);
  }

  /**
   * The number addFormat returns fills the whole 16-bit field at offset 2; nf must not be null.
   */
  public void setNumberFormat(NumberFormat nf)
  {
    set(2, 2, 0, 16, mGlobal.addFormat(nf.getFormatString()));
  }

  public Font getFont()
  {
    return new BFont(mGlobal.getFontData(mGlobal.getXFData(mXFNo)[0] & 0xFF | (mGlobal.getXFData(mXFNo)[1] & 0xFF) << 8), mGlobal);
  }

  /**
   * f must be a BFont or the cast throws; the index addFont returns fills the font field in bytes
   * 0-1.
   */
  public void setFont(Font f)
  {
    set(0, 2, 0, 16, mGlobal.addFont(((BFont)f).getData()));
  }

  public boolean getLocked() { return xf().getLocked(); }
  /**
   * Protection word at offset 4: bit 0 is locked, bit 1 is hidden.
   */
  public void setLocked(boolean b) { set(4, 2, 0, 1, b ? 1 : 0); }
  public boolean getHidden() { return xf().getHidden(); }
  public void setHidden(boolean b) { set(4, 2, 1, 1, b ? 1 : 0); }
  public int getHorizontalAlignment() { return xf().getHorizontalAlignment(); }
  /**
   * Byte 6: bits 0-2 horizontal, bit 3 wrap, bits 4-6 vertical; a value too wide for its field
   * keeps only its low bits.
   */
  public void setHorizontalAlignment(int v) { set(6, 1, 0, 3, v); }
  public boolean getWrapText() { return xf().getWrapText(); }
  public void setWrapText(boolean b) { set(6, 1, 3, 1, b ? 1 : 0); }
  public int getVerticalAlignment() { return xf().getVerticalAlignment(); }
  public void setVerticalAlignment(int v) { set(6, 1, 4, 3, v); }
  public int getRotation() { return xf().getRotation(); }
  public void setRotation(int v) { set(7, 1, 0, 8, v); }
  public int getIndentLevel() { return xf().getIndentLevel(); }
  /**
   * Byte 8: bits 0-3 indent, bit 4 shrink to fit, bits 6-7 direction.
   */
  public void setIndentLevel(int v) { set(8, 1, 0, 4, v); }
  public boolean getShrinkToFit() { return xf().getShrinkToFit(); }
  public void setShrinkToFit(boolean b) { set(8, 1, 4, 1, b ? 1 : 0); }
  public int getTextDirection() { return xf().getTextDirection(); }
  public void setTextDirection(int v) { set(8, 1, 6, 2, v); }

  public int getLeftBorderStyle() { return xf().getLeftBorderStyle(); }
  /**
   * Word at offset 10: 4-bit styles at bits 0, 4, 8 and 12; 7-bit color indexes at bits 16 and 23;
   * diagonal down at bit 30, diagonal up at bit 31.
   */
  public void setLeftBorderStyle(int v) { set(10, 4, 0, 4, v); }
  public int getRightBorderStyle() { return xf().getRightBorderStyle(); }
  public void setRightBorderStyle(int v) { set(10, 4, 4, 4, v); }
  public int getTopBorderStyle() { return xf().getTopBorderStyle(); }
  public void setTopBorderStyle(int v) { set(10, 4, 8, 4, v); }
  public int getBottomBorderStyle() { return xf().getBottomBorderStyle(); }
  public void setBottomBorderStyle(int v) { set(10, 4, 12, 4, v); }
  public int getLeftBorderColor() { return color(xf().getLeftBorderColor()); }
  public void setLeftBorderColor(int c) { set(10, 4, 16, 7, index(c)); }
  public int getRightBorderColor() { return color(xf().getRightBorderColor()); }
  public void setRightBorderColor(int c) { set(10, 4, 23, 7, index(c)); }
  public boolean getDiagonalDownLine() { return xf().getDiagonalDownLine(); }
  public void setDiagonalDownLine(boolean b) { set(10, 4, 30, 1, b ? 1 : 0); }
  public boolean getDiagonalUpLine() { return xf().getDiagonalUpLine(); }
  public void setDiagonalUpLine(boolean b) { set(10, 4, 31, 1, b ? 1 : 0); }
  public int getTopBorderColor() { return color(xf().getTopBorderColor()); }
  /**
   * Word at offset 14: color indexes at bits 0, 7 and 14; diagonal style at bits 21-24; fill
   * pattern at bits 26-31.
   */
  public void setTopBorderColor(int c) { set(14, 4, 0, 7, index(c)); }
  public int getBottomBorderColor() { return color(xf().getBottomBorderColor()); }
  public void setBottomBorderColor(int c) { set(14, 4, 7, 7, index(c)); }
  public int getDiagonalLineColor() { return color(xf().getDiagonalLineColor()); }
  public void setDiagonalLineColor(int c) { set(14, 4, 14, 7, index(c)); }
  public int getDiagonalLineStyle() { return xf().getDiagonalLineStyle(); }
  public void setDiagonalLineStyle(int v) { set(14, 4, 21, 4, v); }
  public int getFillPattern() { return xf().getFillPattern(); }
  public void setFillPattern(int v) { set(14, 4, 26, 6, v); }
  public int getForegroundFillColor() { return color(xf().getForegoundFillColor()); }
  /**
   * Word at offset 18: foreground index at bits 0-6, background index at bits 7-13.
   */
  public void setForegroundFillColor(int c) { set(18, 2, 0, 7, index(c)); }
  public int getBackgroundFillColor() { return color(xf().getBackgroundFillColor()); }
  public void setBackgroundFillColor(int c) { set(18, 2, 7, 7, index(c)); }

  /**
   * These pass through the int methods, so a color reads back as its palette entry's RGB, which
   * need not equal the RGB that was set.
   */
  public Color getLeftBorderColorCT() { return ct(getLeftBorderColor()); }
  public void setLeftBorderColorCT(Color c) { setLeftBorderColor(rgb(c)); }
  public Color getRightBorderColorCT() { return ct(getRightBorderColor()); }
  public void setRightBorderColorCT(Color c) { setRightBorderColor(rgb(c)); }
  public Color getTopBorderColorCT() { return ct(getTopBorderColor()); }
  public void setTopBorderColorCT(Color c) { setTopBorderColor(rgb(c)); }
  public Color getBottomBorderColorCT() { return ct(getBottomBorderColor()); }
  public void setBottomBorderColorCT(Color c) { setBottomBorderColor(rgb(c)); }
  public Color getDiagonalLineColorCT() { return ct(getDiagonalLineColor()); }
  public void setDiagonalLineColorCT(Color c) { setDiagonalLineColor(rgb(c)); }
  public Color getForegroundFillColorCT() { return ct(getForegroundFillColor()); }
  public void setForegroundFillColorCT(Color c) { setForegroundFillColor(rgb(c)); }
  public Color getBackgroundFillColorCT() { return ct(getBackgroundFillColor()); }
  public void setBackgroundFillColorCT(Color c) { setBackgroundFillColor(rgb(c)); }
}

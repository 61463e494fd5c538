/*
 * Writes one numeric cell, using the row, column, XF and value held by the parent class, as a
 * 14-byte record of type 0x0203.
 */
package oracle.xdo.excel.user.biff;

import java.io.IOException;

import oracle.xdo.common.io.LE;

/** A NUMBER record: a cell with an 8-byte floating-point value. */
public class NUMBER extends oracle.xdo.excel.biff.NUMBER
{
  public NUMBER(int rowNo, int colNo, int xf, double val)
  {
    super(rowNo, colNo, xf, val);
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    byte[] d = new byte[14];
    LE.writeUInt16(mRowNo, d, 0);
    LE.writeUInt16(mColNo, d, 2);
    LE.writeUInt16(mXF, d, 4);
    // The 8-byte value fills offsets 6 to 13, the end of the buffer.
    encode(mVal, d, 6);
    out.writeRecord(0x0203, d);
  }
}

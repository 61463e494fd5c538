package oracle.xdo.excel.user.biff;

import java.io.IOException;

import oracle.xdo.common.io.LE;

/** A BOOLERR record: a cell with a boolean or an error value. */
public class BOOLERR extends oracle.xdo.excel.biff.BOOLERR
{
  public BOOLERR(int rowNo, int colNo, int xf, int type, int val)
  {
    super(rowNo, colNo, xf, type, val);
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    byte[] d = new byte[8];
    LE.writeUInt16(mRowNo, d, 0);
    LE.writeUInt16(mColNo, d, 2);
    LE.writeUInt16(mXF, d, 4);
    // The value goes at offset 6 and the type flag at 7, each cut to its low 8 bits.
    d[6] = (byte)mVal;
    d[7] = (byte)mType;
    out.writeRecord(0x0205, d);
  }
}

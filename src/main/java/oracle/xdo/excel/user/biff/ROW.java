package oracle.xdo.excel.user.biff;

import java.io.IOException;

import oracle.xdo.common.io.LE;

/** A ROW record: the columns used, the height (twips) and the hidden flag of a row. */
public class ROW
{
  private byte[] mData = new byte[16];

  public ROW(int rowNo, int firstColNo, int nextColNo, int defHeight, int height, boolean hidden)
  {
    LE.writeUInt16(rowNo, mData, 0);
    LE.writeUInt16(firstColNo, mData, 2);
    LE.writeUInt16(nextColNo, mData, 4);
    // The height is kept to 15 bits.
    LE.writeUInt16(height & 0x7FFF, mData, 6);
    int flags = 0x0100; // always set
    if (hidden)
      flags |= 0x0020;
    // The flag depends only on height differing from defHeight, not on hidden.
    if (height != defHeight)
      flags |= 0x0040; // the height is not the default one
    LE.writeUInt16(flags, mData, 12);
    LE.writeUInt16(0x000F, mData, 14);
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    out.writeRecord(0x0208, mData);
  }
}

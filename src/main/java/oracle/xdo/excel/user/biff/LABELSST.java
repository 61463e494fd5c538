package oracle.xdo.excel.user.biff;

import java.io.IOException;

import oracle.xdo.common.io.LE;

/** A LABELSST record: a string cell that refers to an SST entry. */
public class LABELSST
{
  private byte[] mData = new byte[10];

  public LABELSST(int rowNo, int colNo, int xf, int sstNo)
  {
    LE.writeUInt16(rowNo, mData, 0);
    LE.writeUInt16(colNo, mData, 2);
    LE.writeUInt16(xf, mData, 4);
    // The SST index is 32 bits, and it must be the string's place in the SST as written.
    LE.writeInt32(sstNo, mData, 6);
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    out.writeRecord(0x00FD, mData);
  }
}

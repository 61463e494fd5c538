/*
 * Setters fill the four numbers in any order and keep them as given; writeTo packs them into one
 * 14-byte record of type 0x0200.
 */
package oracle.xdo.excel.user.biff;

import java.io.IOException;

import oracle.xdo.common.io.LE;

/** The DIMENSIONS record: the first row and column used, and the ones after the last. */
public class DIMENSIONS
{
  private int mFirstRowNo;
  private int mNextRowNo;
  private int mFirstColNo;
  private int mNextColNo;

  public int getFirstRowNo()
  {
    return mFirstRowNo;
  }

  public void setFirstRowNo(int rowNo)
  {
    mFirstRowNo = rowNo;
  }

  public int getNextRowNo()
  {
    return mNextRowNo;
  }

  public void setNextRowNo(int rowNo)
  {
    mNextRowNo = rowNo;
  }

  public int getFirstColNo()
  {
    return mFirstColNo;
  }

  public void setFirstColNo(int colNo)
  {
    mFirstColNo = colNo;
  }

  public int getNextColNo()
  {
    return mNextColNo;
  }

  public void setNextColNo(int colNo)
  {
    mNextColNo = colNo;
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    // Rows take 4 bytes each and columns 2, filling bytes 0 to 11; bytes 12 and 13 stay zero.
    byte[] d = new byte[14];
    LE.writeInt32(mFirstRowNo, d, 0);
    LE.writeInt32(mNextRowNo, d, 4);
    // For a used range of A1:C5 the fields hold rows 0 and 5 and columns 0 and 3.
    LE.writeUInt16(mFirstColNo, d, 8);
    LE.writeUInt16(mNextColNo, d, 10);
    out.writeRecord(0x0200, d);
  }
}

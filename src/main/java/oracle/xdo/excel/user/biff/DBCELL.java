package oracle.xdo.excel.user.biff;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.LE;

/**
 * A DBCELL record, which ends a block of up to 32 rows: the offset back to the block's first ROW
 * record and, for each row, where its first cell record starts (the first one counted from the
 * second ROW record, each next one from the previous row's first cell).
 */
public class DBCELL
{
  private long mFirstRowStart;
  private long mSecondRowStart;
  private Vector mCellStarts = new Vector();

  public void setFirstRowStart(long pos)
  {
    mFirstRowStart = pos;
  }

  public void setSecondRowStart(long pos)
  {
    mSecondRowStart = pos;
  }

  public void addCellStart(long pos)
  {
    mCellStarts.addElement(new Long(pos));
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    int n = mCellStarts.size();
    byte[] d = new byte[4 + 2 * n];
    // Runs from the first ROW record to this DBCELL record, which starts where out stands now.
    // writeTo must be called exactly there.
    LE.writeInt32((int)(out.getFilePointer() - mFirstRowStart), d, 0);
    // The first offset counts from the second ROW record and each next one from the previous row's
    // first cell. For example, a second ROW at 420 and cells at 500 and 620 give 80 and 120.
    long prev = mSecondRowStart;
    for (int i = 0; i < n; i++)
    {
      long pos = ((Long)mCellStarts.elementAt(i)).longValue();
      LE.writeUInt16((int)(pos - prev), d, 4 + 2 * i);
      prev = pos;
    }
    out.writeRecord(0x00D7, d);
  }
}

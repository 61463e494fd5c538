/*
 * Collects the blank cells of one row in the order they are added, then writes them by splitting
 * that list into runs of consecutive column numbers.
 */
package oracle.xdo.excel.user.biff;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.LE;

/**
 * Blank cells of one row, written as BLANK records (single cells) or MULBLANK records (runs of
 * adjacent cells).
 */
public class BLANK
{
  private int mRowNo;
  private Vector mCells = new Vector(); // int[] {col, xf}

  public void add(int rowNo, int colNo, int xf)
  {
    mRowNo = rowNo;
    mCells.addElement(new int[] { colNo, xf });
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    int start = 0;
    // Running to size inclusive flushes the last run; with no cells nothing is written.
    for (int i = 1; i <= mCells.size(); i++)
    {
      // Columns 2, 3, 4, 7 give a run 2..4 and a run of 7 alone.
      if (i < mCells.size() && ((int[])mCells.elementAt(i))[0] == ((int[])mCells.elementAt(i - 1))[0] + 1)
        continue;
      writeRun(start, i, out);
      start = i;
    }
  }

  private void writeRun(int from, int to, BIFFWriter out) throws IOException
  {
    int first = ((int[])mCells.elementAt(from))[0];
    int n = to - from;
    if (n == 1)
    {
      byte[] d = new byte[6];
      LE.writeUInt16(mRowNo, d, 0);
      LE.writeUInt16(first, d, 2);
      LE.writeUInt16(((int[])mCells.elementAt(from))[1], d, 4);
      out.writeRecord(0x0201, d);
      return;
    }
    // A MULBLANK holds row, first column, one XF per cell, then last column: 6 + 2n bytes, e.g. 12
    // for three cells.
    byte[] d = new byte[6 + 2 * n];
    LE.writeUInt16(mRowNo, d, 0);
    LE.writeUInt16(first, d, 2);
    for (int i = 0; i < n; i++)
      LE.writeUInt16(((int[])mCells.elementAt(from + i))[1], d, 4 + 2 * i);
    LE.writeUInt16(first + n - 1, d, 4 + 2 * n);
    out.writeRecord(0x00BE, d);
  }
}

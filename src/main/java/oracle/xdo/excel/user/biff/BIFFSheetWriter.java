package oracle.xdo.excel.user.biff;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes the row and cell records of one sheet to a file of their own while the sheet is
 * flushed, and keeps the DIMENSIONS record up to date. Positions are those in this file, until
 * copyTo moves the records into the workbook stream.
 */
public class BIFFSheetWriter extends BIFFWriter
{
  private File mTmp;
  private long mDIMENSIONSPosition = -1;

  public BIFFSheetWriter(File file) throws IOException
  {
    super(file);
    mTmp = file;
  }

  /**
   * Call just before writing DIMENSIONS, so setDIMENSIONS can rewrite it in place.
   */
  public void setDIMENSIONSPosition() throws IOException
  {
    mDIMENSIONSPosition = getFilePointer();
  }

  /** Rewrites the DIMENSIONS record in place. */
  public void setDIMENSIONS(DIMENSIONS d) throws IOException
  {
    // Must follow setDIMENSIONSPosition: at -1 the seek throws. The new record must be as long as
    // the old one.
    mFirstRowNo = d.getFirstRowNo();
    mNextRowNo = d.getNextRowNo();
    long cur = mFile.getFilePointer();
    mFile.seek(mDIMENSIONSPosition);
    d.writeTo(this);
    mFile.seek(cur);
  }

  public int getDBCELLCount()
  {
    return mDBCELLPositions.size();
  }

  /**
   * Appends the records written so far to out, gives out the INDEX values moved to their new
   * place, and deletes this writer's file.
   */
  public void copyTo(BIFFWriter out) throws IOException
  {
    // Positions here count from this file's start; adding base moves them into out, e.g. a DBCELL
    // at 100 copied to 5000 becomes 5100.
    long base = out.getFilePointer();
    out.mFirstRowNo = mFirstRowNo;
    out.mNextRowNo = mNextRowNo;
    out.mDEFCOLWIDTHPosition = base + mDEFCOLWIDTHPosition;
    for (int i = 0; i < mDBCELLPositions.size(); i++)
      out.mDBCELLPositions.addElement(new Long(base + ((Long)mDBCELLPositions.elementAt(i)).longValue()));
    mFile.seek(0);
    byte[] buf = new byte[8192];
    int n;
    while ((n = mFile.read(buf)) > 0)
      out.write(buf, 0, n);
    // The file is closed and deleted, so this writer cannot be used after copyTo.
    mFile.close();
    mTmp.delete();
  }
}

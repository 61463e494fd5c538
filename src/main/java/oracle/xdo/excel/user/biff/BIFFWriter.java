package oracle.xdo.excel.user.biff;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import oracle.xdo.common.io.LE;

/**
 * Writes BIFF8 records to a file. While a sheet is written it also collects what the sheet's
 * INDEX record holds: the row range, the position of DEFCOLWIDTH and those of the DBCELLs.
 */
public class BIFFWriter
{
  protected RandomAccessFile mFile;

  protected int mFirstRowNo;
  protected int mNextRowNo;
  protected long mDEFCOLWIDTHPosition;
  protected Vector mDBCELLPositions = new Vector();
  private long mINDEXPosition = -1;

  public BIFFWriter(File file) throws IOException
  {
    mFile = new RandomAccessFile(file, "rw");
    // An existing file is truncated so no old bytes stay past the new end.
    mFile.setLength(0);
  }

  public void write(int b) throws IOException
  {
    mFile.write(b);
  }

  public void write(byte[] data) throws IOException
  {
    mFile.write(data);
  }

  public void write(byte[] data, int off, int len) throws IOException
  {
    mFile.write(data, off, len);
  }

  /** Writes a record: its type, the length of data, then data. */
  public void writeRecord(int type, byte[] data) throws IOException
  {
    byte[] header = new byte[4];
    LE.writeUInt16(type, header, 0);
    // The length is written in 16 bits, so data must be at most 65535 bytes.
    LE.writeUInt16(data.length, header, 2);
    mFile.write(header);
    mFile.write(data);
  }

  /** Overwrites the bytes at pos and comes back to the current position. */
  public void writeAt(long pos, byte[] data) throws IOException
  {
    // The current position is restored, so later records are still appended at the end.
    long cur = mFile.getFilePointer();
    mFile.seek(pos);
    mFile.write(data);
    mFile.seek(cur);
  }

  public long getFilePointer() throws IOException
  {
    return mFile.getFilePointer();
  }

  public void close() throws IOException
  {
    mFile.close();
  }

  public void setFirstRowNo(int rowNo)
  {
    mFirstRowNo = rowNo;
  }

  public void setNextRowNo(int rowNo)
  {
    mNextRowNo = rowNo;
  }

  public void setDEFCOLWIDTHPosition() throws IOException
  {
    mDEFCOLWIDTHPosition = getFilePointer();
  }

  public void addDBCELLPosition() throws IOException
  {
    mDBCELLPositions.addElement(new Long(getFilePointer()));
  }

  /** Leaves room for the INDEX record of a sheet with numDBCELL DBCELL records. */
  public void startINDEX(int numDBCELL) throws IOException
  {
    // Starts a new sheet: the row range and DBCELL list are reset, and a zero-filled INDEX is
    // written at its final size, e.g. 3 DBCELLs give 28 data bytes.
    mINDEXPosition = getFilePointer();
    mDBCELLPositions = new Vector();
    mFirstRowNo = 0;
    mNextRowNo = 0;
    writeRecord(0x020B, new byte[16 + 4 * numDBCELL]);
  }

  /** Fills in the INDEX record left by startINDEX. */
  public void endINDEX() throws IOException
  {
    int num = mDBCELLPositions.size();
    // Sized from the DBCELLs added since startINDEX; the count must match numDBCELL there, or the
    // record overwrites the wrong number of bytes.
    byte[] data = new byte[16 + 4 * num];
    // The first 4 bytes stay zero; the row range goes at 4 and 8 and the DEFCOLWIDTH position at
    // 12.
    LE.writeInt32(mFirstRowNo, data, 4);
    LE.writeInt32(mNextRowNo, data, 8);
    // Positions are written as int, so they must stay below 2^31.
    LE.writeInt32((int)mDEFCOLWIDTHPosition, data, 12);
    for (int i = 0; i < num; i++)
      LE.writeInt32((int)((Long)mDBCELLPositions.elementAt(i)).longValue(), data, 16 + 4 * i);
    byte[] rec = new byte[4 + data.length];
    LE.writeUInt16(0x020B, rec, 0);
    LE.writeUInt16(data.length, rec, 2);
    System.arraycopy(data, 0, rec, 4, data.length);
    // Must follow startINDEX: at -1 the seek throws.
    writeAt(mINDEXPosition, rec);
  }
}

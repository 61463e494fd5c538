package oracle.xdo.excel.ole;

import java.io.File;
import java.io.IOException;

/**
 * Reads the workbook stream ("Workbook", or "Book" in older files) of an OLE2 compound file
 * (.xls) through an OleReader.
 */
public class OleInputStream
{
  private byte[] mStream;
  private int mPos;

  public OleInputStream(String path) throws IOException
  {
    this(new File(path));
  }

  public OleInputStream(File file) throws IOException
  {
    // The whole workbook stream is loaded here, and the reader is closed even when open or
    // getWorkbook throws.
    OleReader reader = new OleReader();
    try
    {
      reader.open(file.getAbsolutePath());
      mStream = reader.getWorkbook();
    }
    finally
    {
      reader.close();
    }
  }

  public long getStreamSize()
  {
    return mStream.length;
  }

  /** The offset in the stream of the next byte to read. */
  public long getFilePointer()
  {
    return mPos;
  }

  /**
   * Reads up to data.length bytes; returns how many were read (fewer at the end of the stream).
   */
  public int readFully(byte[] data)
  {
    // At the end of the stream this returns 0, never -1, and mPos never passes the length.
    int n = Math.min(data.length, mStream.length - mPos);
    System.arraycopy(mStream, mPos, data, 0, n);
    mPos += n;
    return n;
  }
}

package oracle.xdo.excel.user.biff;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes BIFF8 records to a file.
 */
public class BIFFWriter
{
  protected RandomAccessFile mFile;

  public BIFFWriter(File file) throws IOException
  {
    mFile = new RandomAccessFile(file, "rw");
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

  public long getFilePointer() throws IOException
  {
    return mFile.getFilePointer();
  }

  public void close() throws IOException
  {
    mFile.close();
  }
}

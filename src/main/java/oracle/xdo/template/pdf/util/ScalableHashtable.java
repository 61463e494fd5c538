package oracle.xdo.template.pdf.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  An object storage that keeps its values (String or byte[]) in a temporary file and only the
 *  keys and file positions in memory, for PDFs too large to hold. Made by name by PDFParser
 *  with the folder of the temporary file.
 */
public class ScalableHashtable extends Hashtable
{
  private static final long serialVersionUID = 1L;

  private String mTmpDir;
  private File mFile;
  private RandomAccessFile mRaf;

  public ScalableHashtable(String tmpDir) throws IOException
  {
    mTmpDir = tmpDir;
    mFile = File.createTempFile("xdo_pdfobj", ".tmp", tmpDir == null ? null : new File(tmpDir));
    mFile.deleteOnExit();
    mRaf = new RandomAccessFile(mFile, "rw");
  }

  public synchronized Object put(Object key, Object value)
  {
    // The old value is read before its location is replaced.
    Object old = get(key);
    try
    {
      boolean binary = value instanceof byte[];
      // Any value that is not byte[] is cast to String, so other types throw ClassCastException.
      byte[] data = binary ? (byte[])value : ((String)value).getBytes("UTF-8");
      // Values are always appended; a replaced value stays in the file as stale bytes until
      // compact().
      long pos = mRaf.length();
      mRaf.seek(pos);
      mRaf.write(data);
      // Kept as {position, length, 1 for byte[] else 0}; a 10-byte text written when the file is
      // 40 bytes long is stored as {40, 10, 0}.
      super.put(key, new long[] { pos, data.length, binary ? 1 : 0 });
    } catch (IOException e)
    {
      throw new IllegalStateException("object storage " + mFile + " can not be written", e);
    }
    return old;
  }

  public synchronized Object get(Object key)
  {
    return read((long[])super.get(key));
  }

  public synchronized Object remove(Object key)
  {
    return read((long[])super.remove(key));
  }

  /**
   * Every value is read from the file before the enumeration is returned.
   */
  public synchronized Enumeration elements()
  {
    Vector values = new Vector();
    for (Enumeration e = keys(); e.hasMoreElements(); )
      values.addElement(get(e.nextElement()));
    return values.elements();
  }

  /**
   *  Empty the storage and delete its file.
   */
  public synchronized void clear()
  {
    super.clear();
    try
    {
      mRaf.close();
    } catch (IOException e)
    {
      // the file is deleted anyway
    }
    mFile.delete();
  }

  /**
   *  A copy in a temporary file of its own.
   */
  public synchronized Object clone()
  {
    try
    {
      // Copying through get and put means the new file holds only current values.
      ScalableHashtable copy = new ScalableHashtable(mTmpDir);
      for (Enumeration e = keys(); e.hasMoreElements(); )
      {
        Object key = e.nextElement();
        copy.put(key, get(key));
      }
      return copy;
    } catch (IOException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   *  The size of the file, stale texts included.
   */
  public synchronized long getFileLength()
  {
    try
    {
      return mRaf.length();
    } catch (IOException e)
    {
      return 0;
    }
  }

  /**
   *  Rewrite the file with the current texts only.
   */
  public synchronized void compact()
  {
    try
    {
      File file = File.createTempFile("xdo_pdfobj", ".tmp", mTmpDir == null ? null : new File(mTmpDir));
      file.deleteOnExit();
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      for (Enumeration e = keys(); e.hasMoreElements(); )
      {
        Object key = e.nextElement();
        long[] loc = (long[])super.get(key);
        byte[] data = new byte[(int)loc[1]];
        mRaf.seek(loc[0]);
        mRaf.readFully(data);
        long pos = raf.length();
        raf.seek(pos);
        raf.write(data);
        // Same length and type flag, at the position in the new file.
        super.put(key, new long[] { pos, loc[1], loc[2] });
      }
      // The old file is closed and deleted only after every value has been copied.
      mRaf.close();
      mFile.delete();
      mFile = file;
      mRaf = raf;
    } catch (IOException e)
    {
      throw new IllegalStateException("object storage " + mFile + " can not be rewritten", e);
    }
  }

  private Object read(long[] loc)
  {
    if (loc == null)
      return null;
    try
    {
      byte[] data = new byte[(int)loc[1]];
      mRaf.seek(loc[0]);
      mRaf.readFully(data);
      // The flag decides the type returned: byte[] as stored, otherwise the bytes decoded as UTF-8
      // text.
      return loc[2] == 1 ? data : new String(data, "UTF-8");
    } catch (IOException e)
    {
      throw new IllegalStateException("object storage " + mFile + " can not be read", e);
    }
  }
}

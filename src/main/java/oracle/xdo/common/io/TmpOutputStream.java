package oracle.xdo.common.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import oracle.xdo.common.tmp.TmpFile;

/**
 * An output stream that collects bytes to be copied elsewhere later: in memory up to
 * MEMORY_LIMIT bytes, then in a temporary file. close() releases the file.
 */
public class TmpOutputStream extends OutputStream {

  static final int MEMORY_LIMIT = 256 * 1024;

  private byte[] mMem = new byte[1024];
  private int mMemLen = 0;
  private File mFile = null;
  private OutputStream mFileOut = null;
  private long mPos = 0;

  public TmpOutputStream() {
  }

  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    // Once a file exists, every later write goes to it. Memory then holds the first bytes and the
    // file the rest, which keeps the order for outputTo.
    if (mFileOut == null && mMemLen + len <= MEMORY_LIMIT) {
      if (mMemLen + len > mMem.length) {
        // Doubles, or grows to fit the write, capped at MEMORY_LIMIT. For example, 1000 bytes in a
        // 1024 array plus a write of 1500 grows it to 2500.
        byte[] grown = new byte[Math.min(MEMORY_LIMIT, Math.max(mMem.length * 2, mMemLen + len))];
        System.arraycopy(mMem, 0, grown, 0, mMemLen);
        mMem = grown;
      }
      System.arraycopy(b, off, mMem, mMemLen, len);
      mMemLen += len;
    } else {
      if (mFileOut == null) {
        // Created only on the first overflow, so a stream that stays under MEMORY_LIMIT never
        // touches the disk.
        mFile = TmpFile.createTmpFile("xdotmp", ".tmp", null);
        mFileOut = new BufferedOutputStream(new FileOutputStream(mFile), 8192);
      }
      mFileOut.write(b, off, len);
    }
    // Counts the bytes in memory and in the file alike.
    mPos += len;
  }

  /**
   * Writes str in UTF-8.
   */
  public void print(String str) throws IOException {
    byte[] b = str.getBytes("UTF-8");
    write(b, 0, b.length);
  }

  /**
   * The number of bytes written so far.
   */
  public long getCurrentPosition() {
    return mPos;
  }

  /**
   * Copies everything written so far to out; more may be written afterwards.
   */
  public void outputTo(OutputStream out) throws IOException {
    // Memory first: it holds the earliest bytes.
    out.write(mMem, 0, mMemLen);
    if (mFileOut != null) {
      // Pushes out the buffer so the file holds every byte written. The stream stays open for more
      // writes.
      mFileOut.flush();
      InputStream in = new FileInputStream(mFile);
      try {
        FileUtil.copy(in, out);
      } finally {
        in.close();
      }
    }
  }

  public void close() throws IOException {
    if (mFileOut != null) {
      mFileOut.close();
      mFileOut = null;
      mFile.delete();
      mFile = null;
    }
  }
}

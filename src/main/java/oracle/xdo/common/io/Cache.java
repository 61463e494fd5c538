package oracle.xdo.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.ref.Cleaner;

import oracle.xdo.common.tmp.TmpFile;

/**
 * A growable store of bytes: the first MEMORY_LIMIT bytes are kept in memory, the rest go to a
 * temporary file, which is deleted when the cache is no longer reachable (or at exit).
 * Written through CacheOutputStream, read any number of times through CacheInputStream.
 */
public class Cache {

  static final int MEMORY_LIMIT = 1024 * 1024;

  /**
   * One cleaner thread is shared by all caches.
   */
  private static final Cleaner CLEANER = Cleaner.create();

  private byte[] mMem = new byte[4096];
  private long mSize = 0;
  private final Spill mSpill = new Spill();

  // Owns the temporary file; run by the cleaner once the cache is unreachable.
  private static class Spill implements Runnable {
    File mFile;
    OutputStream mOut;

    public void run() {
      try {
        if (mOut != null)
          mOut.close();
      } catch (IOException e) {
        // nothing to do: the file goes anyway
      }
      if (mFile != null)
        mFile.delete();
    }
  }

  public Cache() {
    CLEANER.register(this, mSpill);
  }

  synchronized long size() {
    return mSize;
  }

  synchronized void write(byte[] b, int off, int len) throws IOException {
    if (mSize < MEMORY_LIMIT) {
      int n = (int) Math.min(len, MEMORY_LIMIT - mSize);
      // Memory grows by doubling, capped at MEMORY_LIMIT: writing 5000 bytes into the first
      // 4096-byte array grows it to 8192.
      if (mSize + n > mMem.length) {
        byte[] grown = new byte[(int) Math.min(MEMORY_LIMIT,
                                               Math.max(mMem.length * 2L, mSize + n))];
        System.arraycopy(mMem, 0, grown, 0, (int) mSize);
        mMem = grown;
      }
      System.arraycopy(b, off, mMem, (int) mSize, n);
      mSize += n;
      off += n;
      len -= n;
    }
    // Bytes past MEMORY_LIMIT go to the temporary file, created on the first spill.
    if (len > 0) {
      if (mSpill.mOut == null) {
        if (mSpill.mFile == null) {
          mSpill.mFile = TmpFile.createTmpFile("xdocache", ".tmp", null);
        }
        // Append mode, so a session after closeOutput continues the same file.
        mSpill.mOut = new FileOutputStream(mSpill.mFile, true);
      }
      mSpill.mOut.write(b, off, len);
      mSize += len;
    }
  }

  // Ends a writing session: the spilled bytes reach the file.
  synchronized void closeOutput() throws IOException {
    if (mSpill.mOut != null) {
      mSpill.mOut.close();
      mSpill.mOut = null;
    }
  }

  /**
   * Reads up to len bytes at position pos, the spilled part through raf[0] (opened here when
   * null, closed by the caller); -1 at the end.
   */
  synchronized int read(long pos, byte[] b, int off, int len, RandomAccessFile[] raf)
    throws IOException {
    if (pos >= mSize)
      return -1;
    len = (int) Math.min(len, mSize - pos);
    // A read never crosses from memory into the file; it stops at MEMORY_LIMIT and the next call
    // reads the file.
    if (pos < MEMORY_LIMIT) {
      int n = (int) Math.min(len, MEMORY_LIMIT - pos);
      System.arraycopy(mMem, (int) pos, b, off, n);
      return n;
    }
    // Flushed so bytes still buffered in the open output reach the reader.
    if (mSpill.mOut != null)
      mSpill.mOut.flush();
    if (raf[0] == null)
      raf[0] = new RandomAccessFile(mSpill.mFile, "r");
    // File offsets are shifted by MEMORY_LIMIT, the bytes kept in memory.
    raf[0].seek(pos - MEMORY_LIMIT);
    return raf[0].read(b, off, len);
  }
}

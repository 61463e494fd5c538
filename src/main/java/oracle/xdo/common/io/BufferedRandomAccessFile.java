package oracle.xdo.common.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile that reads and writes through one buffer of a fixed size. The buffer holds
 * a window of the file starting at mBufStart; written bytes stay in it until the window moves,
 * flush() or close().
 */
public class BufferedRandomAccessFile extends RandomAccessFile
  implements RandomAccessFileOrMemory {

  private final byte[] mBuf;
  private long mBufStart = 0;   // file offset of mBuf[0]
  private int mBufLen = 0;      // valid bytes in mBuf
  private boolean mDirty = false;
  private long mPos = 0;        // the file pointer seen by callers

  public BufferedRandomAccessFile(File file, String mode, int bufSize) throws IOException {
    super(file, mode);
    // At least 16 bytes, so a zero or negative size still gives a working buffer.
    mBuf = new byte[Math.max(bufSize, 16)];
  }

  public BufferedRandomAccessFile(String name, String mode, int bufSize) throws IOException {
    this(new File(name), mode, bufSize);
  }

  /**
   * Writes the buffered changes to the file.
   */
  public void flush() throws IOException {
    if (mDirty) {
      // The window is written back at its own start, not at the caller's pointer.
      super.seek(mBufStart);
      super.write(mBuf, 0, mBufLen);
      mDirty = false;
    }
  }

  // Moves the window to start at mPos and fills it from the file.
  private void fill() throws IOException {
    // Dirty bytes must be written before the window is replaced, or they are lost.
    flush();
    mBufStart = mPos;
    mBufLen = 0;
    super.seek(mPos);
    // Loops because a read may return fewer bytes; at the end of the file mBufLen stays short.
    while (mBufLen < mBuf.length) {
      int n = super.read(mBuf, mBufLen, mBuf.length - mBufLen);
      if (n <= 0)
        break;
      mBufLen += n;
    }
  }

  private boolean inBuffer() {
    return mPos >= mBufStart && mPos < mBufStart + mBufLen;
  }

  public int read() throws IOException {
    if (!inBuffer()) {
      fill();
      if (mBufLen == 0)
        return -1;
    }
    // Only the caller's pointer advances; the file's own pointer moves only in fill and flush.
    return mBuf[(int) (mPos++ - mBufStart)] & 0xff;
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  /**
   * Reads len bytes, fewer only at the end of the file.
   */
  public int read(byte[] b, int off, int len) throws IOException {
    int done = 0;
    while (done < len) {
      if (!inBuffer()) {
        fill();
        if (mBufLen == 0)
          break;
      }
      int at = (int) (mPos - mBufStart);
      int n = Math.min(len - done, mBufLen - at);
      System.arraycopy(mBuf, at, b, off + done, n);
      mPos += n;
      done += n;
    }
    // -1 only when nothing was read at the end of the file; len 0 gives 0.
    return done == 0 && len > 0 ? -1 : done;
  }

  public void write(int b) throws IOException {
    prepareWrite();
    int at = (int) (mPos - mBufStart);
    mBuf[at] = (byte) b;
    mDirty = true;
    // Writing just past the valid bytes extends them; overwriting inside leaves the count.
    mBufLen = Math.max(mBufLen, at + 1);
    mPos++;
  }

  public void write(byte[] b) throws IOException {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      prepareWrite();
      int at = (int) (mPos - mBufStart);
      // A write larger than the buffer goes in buffer-sized pieces, each flushed when the window
      // moves.
      int n = Math.min(len, mBuf.length - at);
      System.arraycopy(b, off, mBuf, at, n);
      mDirty = true;
      mBufLen = Math.max(mBufLen, at + n);
      mPos += n;
      off += n;
      len -= n;
    }
  }

  // Makes mPos a writable slot of the window: inside the valid bytes or just after them.
  private void prepareWrite() throws IOException {
    // With a gap between the valid bytes and mPos, flush would write the unset bytes of the gap
    // over the file, so the window restarts at mPos; it also restarts when full.
    if (mPos < mBufStart || mPos > mBufStart + mBufLen || mPos - mBufStart >= mBuf.length) {
      flush();
      mBufStart = mPos;
      mBufLen = 0;
    }
  }

  public void seek(long pos) throws IOException {
    if (pos < 0)
      throw new IOException("Negative seek offset");
    // Only mPos moves; the window follows on the next read or write, and positions past the end
    // are allowed.
    mPos = pos;
  }

  public long getFilePointer() {
    return mPos;
  }

  public long length() throws IOException {
    // Dirty bytes past the end of the file count towards the length before they are flushed.
    return mDirty ? Math.max(super.length(), mBufStart + mBufLen) : super.length();
  }

  public void setLength(long newLength) throws IOException {
    flush();
    super.setLength(newLength);
    // The window is cut to the new length so reads do not return bytes no longer in the file.
    if (mBufStart + mBufLen > newLength)
      mBufLen = (int) Math.max(0, newLength - mBufStart);
    if (mPos > newLength)
      mPos = newLength;
  }

  public void close() throws IOException {
    try {
      flush();
    } finally {
      super.close();
    }
  }
}

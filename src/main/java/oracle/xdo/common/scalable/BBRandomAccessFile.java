/*
 * Buffers reads and writes to a RandomAccessFile through one heap ByteBuffer window, described by
 * mBufStart and mBufLen, around a logical position mPos that seek moves without any I/O. Reads go
 * through readable, which reloads the window from mPos when the requested bytes are not already in
 * it. Writes go through writable, which keeps the window while the bytes extend it without a gap
 * and fit its capacity. Otherwise writable flushes the window and restarts it empty at mPos.
 * Changed bytes reach the file only through flush, which runs before the window moves and on
 * close.
 */
package oracle.xdo.common.scalable;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A random access file read and written through a ByteBuffer window over its channel. Values
 * are big-endian, as RandomAccessFile writes them, so either class reads the other's files.
 */
public class BBRandomAccessFile {

  private final RandomAccessFile mFile;
  private final FileChannel mChannel;
  private final ByteBuffer mBuf;
  private long mBufStart = 0;   // file offset of the window
  private int mBufLen = 0;      // valid bytes in the window
  private boolean mDirty = false;
  private long mPos = 0;

  public BBRandomAccessFile(File file, String mode, int bufSize) throws IOException {
    mFile = new RandomAccessFile(file, mode);
    mChannel = mFile.getChannel();
    mBuf = ByteBuffer.allocate(Math.max(bufSize, 16));
  }

  public void seek(long pos) throws IOException {
    if (pos < 0)
      throw new IOException("Negative seek offset");
    mPos = pos;
  }

  public long getFilePointer() {
    return mPos;
  }

  public long length() throws IOException {
    // While dirty, the window may end past the channel's current size, so its end counts toward
    // the length.
    return mDirty ? Math.max(mChannel.size(), mBufStart + mBufLen) : mChannel.size();
  }

  public void flush() throws IOException {
    if (mDirty) {
      // An absolute write on a duplicate leaves mBuf's own position and limit alone; the loop
      // repeats because a channel write may take fewer bytes.
      ByteBuffer out = mBuf.duplicate();
      out.position(0).limit(mBufLen);
      long at = mBufStart;
      while (out.hasRemaining())
        at += mChannel.write(out, at);
      mDirty = false;
    }
  }

  public void close() throws IOException {
    try {
      flush();
    } finally {
      mFile.close();
    }
  }

  // Makes the n bytes at mPos readable in the window; false at the end of the file.
  private boolean readable(int n) throws IOException {
    // When the window cannot serve the request, it is refilled from mPos until full or end of
    // file; e.g. n 2 at the file's last byte gives mBufLen 1 and false.
    if (mPos >= mBufStart && mPos + n <= mBufStart + mBufLen)
      return true;
    flush();
    mBufStart = mPos;
    mBuf.clear();
    while (mBuf.hasRemaining() && mChannel.read(mBuf, mBufStart + mBuf.position()) > 0)
      ;
    mBufLen = mBuf.position();
    return n <= mBufLen;
  }

  // Makes the n bytes at mPos writable in the window.
  private void writable(int n) throws IOException {
    // Starting past the valid end would leave stale bytes in a gap; e.g. start 0, length 10,
    // capacity 16 keeps mPos 10 with n 2 but restarts for mPos 12.
    if (mPos < mBufStart || mPos > mBufStart + mBufLen || mPos + n > mBufStart + mBuf.capacity()) {
      flush();
      mBufStart = mPos;
      mBufLen = 0;
    }
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int done = 0;
    while (done < len && readable(1)) {
      int at = (int) (mPos - mBufStart);
      int n = Math.min(len - done, mBufLen - at);
      mBuf.get(at, b, off + done, n);
      mPos += n;
      done += n;
    }
    // Returns -1 only when nothing was read and len is positive; len 0 gives 0.
    return done == 0 && len > 0 ? -1 : done;
  }

  public void write(byte[] b, int off, int len) throws IOException {
    while (len > 0) {
      writable(1);
      int at = (int) (mPos - mBufStart);
      // Bytes beyond the window's capacity go on the next pass, after writable has moved the
      // window.
      int n = Math.min(len, mBuf.capacity() - at);
      mBuf.put(at, b, off, n);
      mDirty = true;
      mBufLen = Math.max(mBufLen, at + n);
      mPos += n;
      off += n;
      len -= n;
    }
  }

  public short readShort() throws IOException {
    if (!readable(2))
      throw new EOFException();
    // Absolute get in the buffer's default big-endian order.
    short v = mBuf.getShort((int) (mPos - mBufStart));
    mPos += 2;
    return v;
  }

  public char readChar() throws IOException {
    return (char) readShort();
  }

  public void writeShort(int v) throws IOException {
    writable(2);
    int at = (int) (mPos - mBufStart);
    mBuf.putShort(at, (short) v);
    mDirty = true;
    mBufLen = Math.max(mBufLen, at + 2);
    mPos += 2;
  }

  public void writeChar(char v) throws IOException {
    writeShort(v);
  }
}

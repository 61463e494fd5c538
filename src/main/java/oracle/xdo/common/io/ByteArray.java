/*
 * Serves reads from an in-memory array through a cursor that is clamped to the array's end.
 */
package oracle.xdo.common.io;

import java.io.IOException;

/**
 * A byte array read like a file.
 */
public class ByteArray implements RandomAccessFileOrMemory {

  private byte[] mData;
  private int mPos = 0;

  public ByteArray(byte[] data) {
    mData = data;
  }

  public void seek(long pos) throws IOException {
    if (pos < 0)
      throw new IOException("Negative seek offset");
    // Positions past the end stop at the length, so the next read returns -1.
    mPos = (int) Math.min(pos, mData.length);
  }

  public int read(byte[] b) throws IOException {
    int n = Math.min(b.length, mData.length - mPos);
    if (n <= 0)
      return b.length == 0 ? 0 : -1;
    System.arraycopy(mData, mPos, b, 0, n);
    mPos += n;
    return n;
  }

  public void close() {
    // After close the array is empty, so a later non-empty read returns -1 instead of throwing.
    mData = new byte[0];
    mPos = 0;
  }
}

package oracle.xdo.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads at most a given number of bytes of another stream. Closing it leaves the other stream
 * open, so one stream can be read in consecutive bounded pieces.
 */
public class BoundInputStream extends FilterInputStream {

  private long mLeft;

  public BoundInputStream(InputStream in, long limit) {
    super(in);
    mLeft = limit;
  }

  public int read() throws IOException {
    if (mLeft <= 0)
      return -1;
    int b = in.read();
    if (b >= 0)
      mLeft--;
    return b;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    if (mLeft <= 0)
      return -1;
    // The request is capped at the bytes left, so the other stream is never read past the limit.
    int n = in.read(b, off, (int) Math.min(len, mLeft));
    if (n > 0)
      mLeft -= n;
    return n;
  }

  public long skip(long n) throws IOException {
    long s = in.skip(Math.min(n, mLeft));
    mLeft -= s;
    return s;
  }

  public int available() throws IOException {
    return (int) Math.min(in.available(), mLeft);
  }

  /**
   * No mark, since a reset would not restore the count in mLeft.
   */
  public boolean markSupported() {
    return false;
  }

  /**
   * Empty so the wrapped stream stays open for the next bounded piece.
   */
  public void close() {
  }
}

/*
 * Keeps its own position in a shared Cache, so several streams can read one cache independently.
 * Cache.read opens the spill file into mSpillFile when it is first needed, and close() releases
 * it.
 */
package oracle.xdo.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads a Cache from its first byte.
 */
public class CacheInputStream extends InputStream {

  private Cache mCache;
  private long mPos = 0;
  private final RandomAccessFile[] mSpillFile = new RandomAccessFile[1];

  public CacheInputStream(Cache cache) {
    mCache = cache;
  }

  public int read() throws IOException {
    byte[] b = new byte[1];
    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (len == 0)
      return 0;
    int n = mCache.read(mPos, b, off, len, mSpillFile);
    if (n > 0)
      mPos += n;
    return n;
  }

  public long skip(long n) {
    // The result is clamped to zero and to the bytes written so far. With 10 bytes and the
    // position at 7, skip(5) moves 3.
    long skipped = Math.max(0, Math.min(n, mCache.size() - mPos));
    mPos += skipped;
    return skipped;
  }

  public int available() {
    return (int) Math.min(Integer.MAX_VALUE, mCache.size() - mPos);
  }

  public void close() throws IOException {
    if (mSpillFile[0] != null) {
      mSpillFile[0].close();
      mSpillFile[0] = null;
    }
  }
}

/*
 * Forwards writes to a Cache. close() ends the writing session so that spilled bytes reach the
 * file, and any write after it throws.
 */
package oracle.xdo.common.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Appends to a Cache.
 */
public class CacheOutputStream extends OutputStream {

  private Cache mCache;

  public CacheOutputStream(Cache cache) {
    mCache = cache;
  }

  public void write(int b) throws IOException {
    write(new byte[] { (byte) b }, 0, 1);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    if (mCache == null)
      throw new IOException("Stream closed");
    mCache.write(b, off, len);
  }

  public void close() throws IOException {
    if (mCache != null) {
      mCache.closeOutput();
      // Clearing the reference makes a second close do nothing.
      mCache = null;
    }
  }
}

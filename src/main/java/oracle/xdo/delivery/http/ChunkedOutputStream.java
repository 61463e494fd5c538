package oracle.xdo.delivery.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an HTTP/1.1 message body in chunked transfer coding. Data is sent as
 * one chunk per buffer fill or flush; closeChunk() sends the last (zero size)
 * chunk and leaves the connection open for the response.
 */
public class ChunkedOutputStream extends FilterOutputStream
{
  private static final byte[] CRLF = { '\r', '\n' };
  /**
   * A chunk holds at most 8192 bytes, hex size "2000".
   */
  private final byte[] mBuf = new byte[8192];
  private int mCount = 0;
  private boolean mClosed = false;

  public ChunkedOutputStream(OutputStream pOut)
  {
    super(pOut);
  }

  public void write(int b) throws IOException
  {
    // A full buffer is sent only when more data arrives. This keeps the last bytes for flush() or
    // closeChunk().
    if (mCount == mBuf.length)
    {
      writeChunk();
    }
    mBuf[mCount++] = (byte) b;
  }

  public void write(byte[] b, int off, int len) throws IOException
  {
    while (len > 0)
    {
      if (mCount == mBuf.length)
      {
        writeChunk();
      }
      int n = Math.min(len, mBuf.length - mCount);
      System.arraycopy(b, off, mBuf, mCount, n);
      mCount += n;
      off += n;
      len -= n;
    }
  }

  public void flush() throws IOException
  {
    // Each flush ends the current chunk, so frequent flushes give small chunks.
    writeChunk();
    out.flush();
  }

  /** Sends the pending data and the terminating zero-size chunk. */
  public void closeChunk() throws IOException
  {
    // A second call is ignored, so close() after closeChunk() sends no second last chunk.
    if (mClosed)
    {
      return;
    }
    writeChunk();
    // The last chunk is "0\r\n", followed by the "\r\n" of an empty trailer.
    out.write('0');
    out.write(CRLF);
    out.write(CRLF);
    out.flush();
    mClosed = true;
  }

  public void close() throws IOException
  {
    closeChunk();
    out.close();
  }

  private void writeChunk() throws IOException
  {
    // An empty buffer sends nothing, since a zero-size chunk would end the body.
    if (mCount == 0)
    {
      return;
    }
    // The size line is in hex, e.g. 300 bytes -> "12c".
    out.write(Integer.toHexString(mCount).getBytes("ISO-8859-1"));
    out.write(CRLF);
    out.write(mBuf, 0, mCount);
    out.write(CRLF);
    mCount = 0;
  }
}

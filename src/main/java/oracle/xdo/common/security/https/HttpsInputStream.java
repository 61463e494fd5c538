package oracle.xdo.common.security.https;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream of an SSL socket whose available() tells when response data has
 * come in. An SSL stream reports 0 until a read has decrypted a record, so a
 * caller that polls available() before reading would wait forever; here the
 * first poll that finds nothing starts a one-byte read-ahead in the background,
 * and later polls count that byte once it is there.
 */
public class HttpsInputStream extends FilterInputStream
{
  /**
   * Marks "no byte read ahead". It differs from every byte value (0 to 255) and from -1, which
   * read() returns at end of stream.
   */
  private static final int NONE = -2;

  private int mAhead = NONE;       // the byte read ahead, -1 at end of stream
  private IOException mError;      // failure of the read-ahead
  private Thread mReader;

  public HttpsInputStream(InputStream pIn)
  {
    super(pIn);
  }

  /**
   * Order matters: a stored failure is reported first, then a byte already read ahead, and only
   * then the underlying stream. While a read-ahead is running, this returns what the underlying
   * stream reports and does not start a second reader.
   */
  public synchronized int available() throws IOException
  {
    if (mError != null)
    {
      throw mError;
    }
    if (mAhead != NONE)
    {
      // The byte read ahead counts as one available byte. At end of stream nothing is available.
      return mAhead == -1 ? 0 : 1 + in.available();
    }
    int n = in.available();
    if (n > 0 || mReader != null)
    {
      return n;
    }
    mReader = new Thread("https-read-ahead")
    {
      public void run()
      {
        int b = NONE;
        IOException error = null;
        try
        {
          b = in.read();
        }
        catch (IOException e)
        {
          error = e;
        }
        // The result is stored under the stream's lock, so available() and takeAhead() see the
        // byte and the error together.
        synchronized (HttpsInputStream.this)
        {
          mAhead = b;
          mError = error;
        }
      }
    };
    mReader.setDaemon(true);
    mReader.start();
    return 0;
  }

  // waits for a running read-ahead and returns its byte, or NONE
  private int takeAhead() throws IOException
  {
    Thread reader;
    synchronized (this)
    {
      reader = mReader;
    }
    // The join happens outside the lock because the reader thread needs that lock to store its
    // result; joining while holding it would deadlock.
    if (reader != null)
    {
      try
      {
        reader.join();
      }
      catch (InterruptedException e)
      {
        // mReader stays set here, so the next read waits for the same reader again.
        throw new java.io.InterruptedIOException();
      }
    }
    synchronized (this)
    {
      // Clearing the reader lets a later available() start a new read-ahead. A stored error is
      // thrown once and then forgotten.
      mReader = null;
      if (mError != null)
      {
        IOException e = mError;
        mError = null;
        throw e;
      }
      int b = mAhead;
      mAhead = NONE;
      return b;
    }
  }

  public int read() throws IOException
  {
    int b = takeAhead();
    return b != NONE ? b : in.read();
  }

  public int read(byte[] pBuf, int pOff, int pLen) throws IOException
  {
    if (pLen == 0)
    {
      return 0;
    }
    int b = takeAhead();
    if (b == NONE)
    {
      return in.read(pBuf, pOff, pLen);
    }
    if (b == -1)
    {
      return -1;
    }
    pBuf[pOff] = (byte) b;
    int n = 1;
    // After the byte read ahead, only bytes already available are read, so this call does not
    // block once it has data to return.
    if (pLen > 1 && in.available() > 0)
    {
      int m = in.read(pBuf, pOff + 1, Math.min(pLen - 1, in.available()));
      if (m > 0)
      {
        n += m;
      }
    }
    return n;
  }

  public long skip(long pCount) throws IOException
  {
    if (pCount <= 0)
    {
      return 0;
    }
    int b = takeAhead();
    if (b == NONE)
    {
      return in.skip(pCount);
    }
    // The byte read ahead counts as one skipped byte.
    return b == -1 ? 0 : 1 + in.skip(pCount - 1);
  }

  /**
   * The byte read ahead is not held by the underlying stream, so a mark and reset there could not
   * give it back.
   */
  public boolean markSupported()
  {
    return false;
  }
}

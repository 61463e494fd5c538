package oracle.xdo.common.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 encoding (RFC 4648 / RFC 2045) of bytes and streams.
 */
public class Base64Util
{
  /**
   * Encodes on one line, standard alphabet with padding.
   */
  public static String encode(byte[] data)
  {
    return encode(data, false, false);
  }

  /**
   * @param lineBreaks true to break the output into MIME lines of 76
   *                   characters (CRLF)
   */
  public static String encode(byte[] data, boolean lineBreaks)
  {
    return encode(data, lineBreaks, false);
  }

  /**
   * @param lineBreaks true to break the output into MIME lines of 76
   *                   characters (CRLF)
   * @param urlSafe true for the URL and file name safe alphabet ('-', '_'),
   *                always on one line
   */
  public static String encode(byte[] data, boolean lineBreaks, boolean urlSafe)
  {
    if (data == null)
      return null;
    // The URL-safe alphabet wins over lineBreaks; the MIME encoder separates lines with CRLF and
    // adds none after the last.
    Base64.Encoder enc = urlSafe ? Base64.getUrlEncoder()
                       : lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder();
    return enc.encodeToString(data);
  }

  /**
   * Reads the input to its end and writes it encoded in MIME lines of 76
   * characters. Neither stream is closed.
   */
  public static void encode(InputStream in, OutputStream out)
    throws IOException
  {
    // The wrapper keeps the close() below from closing out.
    OutputStream enc = Base64.getMimeEncoder().wrap(new OutputStreamNoClose(out));
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) != -1)
      enc.write(buf, 0, n);
    enc.close(); // writes the last group and its padding
  }

  /**
   * Decodes Base64; white space (line breaks) is skipped.
   * @return the bytes, or null when the text is not valid Base64
   */
  public static byte[] decode(String data)
  {
    if (data == null)
      return null;
    // White space goes first because the basic decoder rejects it; it also rejects the URL-safe
    // alphabet, which then gives null.
    String s = data.replaceAll("\\s", "");
    try
    {
      return Base64.getDecoder().decode(s);
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }

  /** Lets the encoder's close() flush without closing the caller's stream. */
  private static class OutputStreamNoClose extends java.io.FilterOutputStream
  {
    OutputStreamNoClose(OutputStream out)
    {
      super(out);
    }

    /**
     * Passes whole arrays on; FilterOutputStream would otherwise write them one byte at a time.
     */
    public void write(byte[] b, int off, int len) throws IOException
    {
      out.write(b, off, len);
    }

    /**
     * Flushes only, so the caller's stream stays open after the encoder is closed.
     */
    public void close() throws IOException
    {
      flush();
    }
  }
}

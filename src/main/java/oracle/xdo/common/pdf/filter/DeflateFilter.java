/*
 * Compresses a whole byte array in one call, draining a default-level Deflater through an 8 KB
 * buffer.
 */
package oracle.xdo.common.pdf.filter;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 *  FlateDecode encoder: zlib (RFC 1950) compression of stream data.
 */
public class DeflateFilter
{
  public static byte[] deflate(byte[] data)
  {
    Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
    deflater.setInput(data);
    // Calling finish() lets finished() turn true once every compressed byte has been drained.
    deflater.finish();

    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
    byte[] buf = new byte[8192];
    while (!deflater.finished())
    {
      int n = deflater.deflate(buf);
      out.write(buf, 0, n);
    }
    deflater.end();
    return out.toByteArray();
  }
}

package oracle.xdo.common.pdf.filter;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import oracle.xdo.common.log.Logger;

/**
 *  FlateDecode decoder. A stream that is cut short or damaged gives the bytes decoded up to
 *  the fault, as PDF readers do.
 */
public class InflateFilter
{
  public static byte[] inflate(byte[] data)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3 + 64);
    // zlib header first; streams written without it are read as raw deflate data
    boolean raw = data.length < 2 || ((data[0] & 0x0f) != 8) || ((((data[0] & 0xff) << 8) | (data[1] & 0xff)) % 31 != 0);
    Inflater inflater = new Inflater(raw);
    inflater.setInput(data);
    byte[] buf = new byte[8192];
    try
    {
      while (!inflater.finished())
      {
        int n = inflater.inflate(buf);
        // Truncated data, or a stream that needs a preset dictionary, returns 0 forever, so the
        // loop stops here instead of spinning.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
          break;
        out.write(buf, 0, n);
      }
    } catch (DataFormatException e)
    {
      // The bytes decoded before the fault are kept and returned.
      Logger.log("FlateDecode: damaged data, " + out.size() + " bytes decoded: " + e.getMessage(), Logger.EXCEPTION);
    } finally
    {
      // This releases the inflater's native memory on every path.
      inflater.end();
    }
    return out.toByteArray();
  }
}

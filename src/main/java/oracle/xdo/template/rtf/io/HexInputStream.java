package oracle.xdo.template.rtf.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes written as hex text (two hex digits per byte, as in RTF picture data); white
 * space between the digits is skipped.
 */
public class HexInputStream extends InputStream
{
  private final InputStream mIn;

  public HexInputStream(InputStream in)
  {
    mIn = in;
  }

  public int read() throws IOException
  {
    int high = nextDigit();
    if (high < 0)
      return -1;
    int low = nextDigit();
    // A lone trailing digit raises an error instead of giving half a byte.
    if (low < 0)
      throw new IOException("odd number of hex digits");
    // For example, 'a' then 'F' gives 0xaf = 175. The result is always 0..255, so -1 still means
    // end of stream.
    return (high << 4) | low;
  }

  private int nextDigit() throws IOException
  {
    int c;
    do
    {
      c = mIn.read();
    }
    while (c == ' ' || c == '\r' || c == '\n' || c == '\t');
    if (c < 0)
      return -1;
    // Accepts upper- and lower-case digits.
    int d = Character.digit(c, 16);
    if (d < 0)
      throw new IOException("not a hex digit: " + (char) c);
    return d;
  }

  public void close() throws IOException
  {
    mIn.close();
  }
}

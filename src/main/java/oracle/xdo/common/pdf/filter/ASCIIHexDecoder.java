package oracle.xdo.common.pdf.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 *  ASCIIHexDecode decoder: pairs of hex digits, white space skipped, '>' ends the data and an odd
 *  last digit is read as followed by 0.
 */
public class ASCIIHexDecoder
{
  public ASCIIHexDecoder()
  {
  }

  public byte[] decode(byte[] data) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 1);
    // -1 means no digit is waiting for its low half.
    int high = -1;
    for (int i = 0; i < data.length; i++)
    {
      int c = data[i] & 0xff;
      if (c == '>') break;
      // Upper- and lower-case hex digits are both accepted.
      int v = Character.digit(c, 16);
      if (v < 0)
      {
        if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '\f' || c == 0) continue;
        throw new IOException("ASCIIHexDecode: bad character " + (char)c);
      }
      if (high < 0)
        high = v;
      else
      {
        out.write((high << 4) | v);
        high = -1;
      }
    }
    // An odd last digit is completed with 0, so "A" gives 0xA0.
    if (high >= 0) out.write(high << 4);
    return out.toByteArray();
  }
}

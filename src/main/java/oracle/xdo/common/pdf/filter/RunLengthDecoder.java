package oracle.xdo.common.pdf.filter;

import java.io.ByteArrayOutputStream;

/**
 *  RunLengthDecode decoder: a length byte 0-127 copies the next length+1 bytes, 129-255 repeats
 *  the next byte 257-length times, 128 ends the data.
 */
public class RunLengthDecoder
{
  public RunLengthDecoder()
  {
  }

  public byte[] decode(byte[] data)
  {
    // This is only an initial capacity. Repeat runs can expand the data up to 64 times.
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
    int i = 0;
    while (i < data.length)
    {
      int len = data[i++] & 0xff;
      if (len == 128) break;
      if (len < 128)
      {
        // A literal run cut short by the end of the data copies only the bytes present.
        int n = Math.min(len + 1, data.length - i);
        out.write(data, i, n);
        i += n;
      }
      else if (i < data.length)
      {
        byte b = data[i++];
        // Example: 255 writes the byte twice, 129 writes it 128 times.
        for (int k = 0; k < 257 - len; k++) out.write(b);
      }
    }
    return out.toByteArray();
  }
}

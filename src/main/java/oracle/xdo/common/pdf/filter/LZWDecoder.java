/*
 * Decodes LZW data from a byte array and writes each decoded string to out as soon as it is known.
 * Codes are read most-significant-bit first through a bit buffer. After the first code, each code
 * adds one entry to the string table, and the code width grows from 9 to 12 bits as next nears the
 * width limit. A clear code resets the table and the width.
 */
package oracle.xdo.common.pdf.filter;

import java.io.IOException;
import java.io.OutputStream;

/**
 *  LZWDecode decoder (PDF 1.7, 7.4.4): 9 to 12 bit codes, 256 = clear table, 257 = end of data.
 *  With early change 1 (the default) the code width grows one code early.
 */
public class LZWDecoder
{
  private static final int CLEAR = 256;
  private static final int EOD = 257;

  private int mEarlyChange = 1;

  public LZWDecoder()
  {
  }

  public LZWDecoder(int earlyChange)
  {
    mEarlyChange = earlyChange;
  }

  public void decode(byte[] data, OutputStream out) throws IOException
  {
    byte[][] table = new byte[4096][];
    for (int i = 0; i < 256; i++) table[i] = new byte[] { (byte)i };
    int next = 258;
    int width = 9;
    byte[] prev = null;

    long bitBuf = 0;
    int bitCount = 0;
    int pos = 0;
    for (;;)
    {
      while (bitCount < width && pos < data.length)
      {
        bitBuf = (bitBuf << 8) | (data[pos++] & 0xff);
        bitCount += 8;
      }
      if (bitCount < width) break;
      // Takes the top width bits still unread; e.g. bitCount 16 and width 9 shift right by 7 and
      // mask with 0x1ff.
      int code = (int)((bitBuf >> (bitCount - width)) & ((1 << width) - 1));
      bitCount -= width;

      if (code == EOD) break;
      if (code == CLEAR)
      {
        next = 258;
        width = 9;
        prev = null;
        continue;
      }

      byte[] entry;
      if (code < next && table[code] != null)
        entry = table[code];
      else if (code == next && prev != null)
      {
        // The code names the entry about to be added, so its string is prev plus prev's first
        // byte.
        entry = new byte[prev.length + 1];
        System.arraycopy(prev, 0, entry, 0, prev.length);
        entry[prev.length] = prev[0];
      }
      else
        throw new IOException("LZWDecode: bad code " + code);

      out.write(entry);
      // The first code after a clear adds no entry; at 4096 the table stops growing.
      if (prev != null && next < 4096)
      {
        byte[] added = new byte[prev.length + 1];
        System.arraycopy(prev, 0, added, 0, prev.length);
        added[prev.length] = entry[0];
        table[next++] = added;
      }
      prev = entry;

      // With early change 1, next reaching 511 already widens codes to 10 bits (511 + 1 >= 512);
      // with 0 that happens at 512.
      if (next + mEarlyChange >= (1 << width) && width < 12)
        width++;
    }
  }
}

package oracle.xdo.common.pdf.filter;

import java.io.ByteArrayOutputStream;

/**
 *  Undoes the predictor of FlateDecode and LZWDecode (/DecodeParms /Predictor): 1 none, 2 TIFF
 *  horizontal differencing, 10-15 PNG (each row starts with its own filter type byte).
 */
public class Predictor
{
  /**
   * @param data      decoded data still predicted
   * @param predictor /Predictor
   * @param colors    /Colors
   * @param bpc       /BitsPerComponent
   * @param columns   /Columns
   * @param flags     not used (callers pass 1)
   */
  public static byte[] unfilter(byte[] data, int predictor, int colors, int bpc, int columns,
                                int flags)
  {
    // Predictor 1 or lower returns the same array, not a copy.
    if (predictor < 2) return data;

    // Example: 3 colors at 8 bits give 3. Sub-byte pixels compare with the previous whole byte.
    int bpp = Math.max(1, (colors * bpc + 7) / 8);          // bytes per pixel, at least one
    // Example: 1 color, 1 bit, 10 columns gives 2 bytes per row.
    int rowLen = (colors * bpc * columns + 7) / 8;
    if (rowLen <= 0) return data;

    if (predictor == 2)
      return tiffUnfilter(data, colors, bpc, rowLen);

    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
    // prev starts as zeros, so Up and Paeth on the first row see an empty row above.
    byte[] prev = new byte[rowLen];
    byte[] cur = new byte[rowLen];
    int pos = 0;
    while (pos < data.length)
    {
      int type = data[pos++] & 0xff;
      // A short last row is padded with zeros for the arithmetic, but only its n real bytes are
      // written.
      int n = Math.min(rowLen, data.length - pos);
      System.arraycopy(data, pos, cur, 0, n);
      for (int k = n; k < rowLen; k++) cur[k] = 0;
      pos += n;

      for (int i = 0; i < rowLen; i++)
      {
        // a and c are 0 for the first pixel of a row.
        int a = i >= bpp ? cur[i - bpp] & 0xff : 0;
        int b = prev[i] & 0xff;
        int c = i >= bpp ? prev[i - bpp] & 0xff : 0;
        int x = cur[i] & 0xff;
        switch (type)
        {
        case 1: x += a; break;                    // Sub
        case 2: x += b; break;                    // Up
        case 3: x += (a + b) / 2; break;          // Average
        case 4: x += paeth(a, b, c); break;       // Paeth
        default: break;                           // None
        }
        // The sums wrap modulo 256.
        cur[i] = (byte)x;
      }
      out.write(cur, 0, n);
      // The rows are swapped rather than copied; cur is overwritten by the next row.
      byte[] t = prev; prev = cur; cur = t;
    }
    return out.toByteArray();
  }

  private static int paeth(int a, int b, int c)
  {
    // Ties go to a, then b, then c; the PNG predictor depends on this order.
    int p = a + b - c;
    int pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - c);
    if (pa <= pb && pa <= pc) return a;
    if (pb <= pc) return b;
    return c;
  }

  private static byte[] tiffUnfilter(byte[] data, int colors, int bpc, int rowLen)
  {
    byte[] out = data.clone();
    for (int row = 0; row * rowLen < out.length; row++)
    {
      int start = row * rowLen;
      int end = Math.min(start + rowLen, out.length);
      if (bpc == 8)
      {
        // The work is done in place, so out[i - colors] has already been restored when it is
        // added.
        for (int i = start + colors; i < end; i++)
          out[i] = (byte)(out[i] + out[i - colors]);
      }
      else if (bpc == 16)
      {
        for (int i = start + 2 * colors; i + 1 < end; i += 2)
        {
          // The 16-bit samples are big-endian, and the sum wraps modulo 65536.
          int v = ((out[i] & 0xff) << 8 | (out[i + 1] & 0xff))
                  + ((out[i - 2 * colors] & 0xff) << 8 | (out[i - 2 * colors + 1] & 0xff));
          out[i] = (byte)(v >> 8);
          out[i + 1] = (byte)v;
        }
      }
      else
      {
        // 1, 2 and 4 bits per component: sum the components bit by bit along the row
        int mask = (1 << bpc) - 1;
        // The running sums start again at 0 for every row.
        int[] last = new int[colors];
        int bits = (end - start) * 8;
        for (int bit = 0, comp = 0; bit + bpc <= bits; bit += bpc, comp = (comp + 1) % colors)
        {
          int idx = start + bit / 8;
          int shift = 8 - bpc - (bit % 8);
          int v = ((out[idx] >> shift) & mask);
          v = (v + last[comp]) & mask;
          last[comp] = v;
          out[idx] = (byte)((out[idx] & ~(mask << shift)) | (v << shift));
        }
      }
    }
    return out;
  }
}

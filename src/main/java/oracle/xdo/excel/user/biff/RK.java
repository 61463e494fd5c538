package oracle.xdo.excel.user.biff;

import java.io.IOException;

import oracle.xdo.common.io.LE;

/**
 * A run of RK numbers in one row, written as an RK record (one cell) or a MULRK record.
 */
public class RK extends oracle.xdo.excel.biff.RK
{
  /** Whether val is kept exactly by one of the four RK encodings. */
  public static boolean isRK(double val)
  {
    // The value 0 encodes as RK 0, so it counts even though encode returns 0.
    return encode(val) != 0 || val == 0;
  }

  /** The RK value of val, 0 when no RK encoding keeps val exactly (0 itself encodes as 0). */
  static int encode(double val)
  {
    for (int div100 = 0; div100 < 2; div100++)
    {
      double v = div100 == 0 ? val : val * 100;
      // Integer form: a 30-bit signed value shifted left 2, with bit 1 set and bit 0 marking a
      // value times 100. For example, 5 gives 22 and 0.01 gives (1 << 2) | 2 | 1 = 7.
      if (v == Math.rint(v) && v >= -0x20000000 && v <= 0x1FFFFFFF)
      {
        int rk = ((int)v << 2) | 2 | div100;
        // A candidate is kept only if it decodes back to val exactly, so the times-100 forms never
        // round.
        if (decode(rk) == val)
          return rk;
      }
      long bits = Double.doubleToLongBits(v);
      // Float form: only the high 30 bits of the double may be nonzero, which leaves the low two
      // bits free for the flags.
      if ((bits & 0x3FFFFFFFFL) == 0)
      {
        int rk = (int)(bits >>> 32) | div100;
        if (decode(rk) == val)
          return rk;
      }
    }
    return 0;
  }

  private static double decode(int rk)
  {
    byte[] b = new byte[4];
    LE.writeInt32(rk, b, 0);
    return decode(b, 0);
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    int n = mColNos.size();
    if (n == 0)
      return;
    int first = ((Integer)mColNos.elementAt(0)).intValue();
    if (n == 1)
    {
      byte[] d = new byte[10];
      LE.writeUInt16(mRowNo, d, 0);
      LE.writeUInt16(first, d, 2);
      LE.writeUInt16(((Integer)mXFs.elementAt(0)).intValue(), d, 4);
      LE.writeInt32(encode(((Double)mVals.elementAt(0)).doubleValue()), d, 6);
      out.writeRecord(0x027E, d);
      return;
    }
    // Row and first column take 4 bytes, each XF-RK pair 6, and the last column 2.
    byte[] d = new byte[6 + 6 * n];
    LE.writeUInt16(mRowNo, d, 0);
    LE.writeUInt16(first, d, 2);
    for (int i = 0; i < n; i++)
    {
      LE.writeUInt16(((Integer)mXFs.elementAt(i)).intValue(), d, 4 + 6 * i);
      LE.writeInt32(encode(((Double)mVals.elementAt(i)).doubleValue()), d, 6 + 6 * i);
    }
    // Columns are taken as consecutive from the first.
    LE.writeUInt16(first + n - 1, d, 4 + 6 * n);
    out.writeRecord(0x00BD, d);
  }
}

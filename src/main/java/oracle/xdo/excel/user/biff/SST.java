package oracle.xdo.excel.user.biff;

import java.io.IOException;

import oracle.xdo.common.io.LE;

/**
 * The shared string table of the workbook model. Reading is that of oracle.xdo.excel.biff.SST;
 * writing makes the SST record, the CONTINUE records the strings run into, and the EXTSST index.
 */
public class SST extends oracle.xdo.excel.biff.SST
{
  /**
   * The BIFF8 limit on record data. Longer data goes on in CONTINUE records.
   */
  private static final int MAX_DATA = 8224;

  public SST(byte[] data, int start, int end)
  {
    super(data, start, end);
  }

  public SST()
  {
  }

  /**
   * s as a BIFF8 unicode string: its length (16 bits when longLength, else 8), the option flags
   * (8-bit characters when they all fit) and the characters.
   */
  public static byte[] toUnicodeString(String s, boolean longLength)
  {
    boolean wide = isWide(s);
    int n = longLength ? 2 : 1;
    // For example, "Sheet1" with longLength false gives 1 + 1 + 6 = 8 bytes.
    byte[] b = new byte[n + 1 + s.length() * (wide ? 2 : 1)];
    if (longLength)
      LE.writeUInt16(s.length(), b, 0);
    else
      b[0] = (byte)s.length();
    // Any char over 0xFF makes the whole string take 2 bytes per char.
    b[n] = (byte)(wide ? 1 : 0);
    putChars(s, 0, s.length(), wide, b, n + 1);
    return b;
  }

  private static boolean isWide(String s)
  {
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) > 0xFF)
        return true;
    return false;
  }

  private static void putChars(String s, int from, int to, boolean wide, byte[] b, int pos)
  {
    for (int i = from; i < to; i++)
    {
      char c = s.charAt(i);
      if (wide)
      {
        LE.writeUInt16(c, b, pos);
        pos += 2;
      }
      else
        b[pos++] = (byte)c;
    }
  }

  /** Writes SST, CONTINUE and EXTSST records for the strings added since clear(). */
  public void writeTo(BIFFWriter out) throws IOException
  {
    int num = mStrs.size();
    // One EXTSST entry per bucket of strings, with at least 8 strings per bucket. For example,
    // 2000 strings give 16 per bucket and 125 entries.
    int bucket = Math.max(8, (num + 127) / 128);
    byte[] ext = new byte[2 + 8 * ((num + bucket - 1) / bucket)];
    LE.writeUInt16(bucket, ext, 0);

    byte[] rec = new byte[MAX_DATA];
    // The total of uses is never written below the unique count.
    LE.writeInt32((int)Math.max(mTotalNumStrs, num), rec, 0);
    LE.writeInt32(num, rec, 4);
    int len = 8;
    int type = 0x00FC;
    long recStart = out.getFilePointer();
    for (int i = 0; i < num; i++)
    {
      String s = (String)mStrs.elementAt(i);
      boolean wide = isWide(s);
      int cw = wide ? 2 : 1;
      // the header and at least one character stay in one record
      if (len + 3 + cw > MAX_DATA)
      {
        out.writeRecord(type, slice(rec, len));
        recStart = out.getFilePointer();
        type = 0x003C;
        len = 0;
      }
      if (i % bucket == 0)
      {
        int e = 2 + 8 * (i / bucket);
        // The entry holds the absolute position of the string's header and its offset within the
        // record, counting the 4 header bytes.
        LE.writeInt32((int)(recStart + 4 + len), ext, e);
        LE.writeUInt16(4 + len, ext, e + 4);
      }
      LE.writeUInt16(s.length(), rec, len);
      rec[len + 2] = (byte)(wide ? 1 : 0);
      len += 3;
      int done = 0;
      while (true)
      {
        // Only whole characters go in, so a wide character is never split across records.
        int fit = Math.min(s.length() - done, (MAX_DATA - len) / cw);
        putChars(s, done, done + fit, wide, rec, len);
        len += fit * cw;
        done += fit;
        if (done == s.length())
          break;
        // the rest of the characters go on in a CONTINUE record after their option flags
        out.writeRecord(type, slice(rec, len));
        recStart = out.getFilePointer();
        type = 0x003C;
        rec[0] = (byte)(wide ? 1 : 0);
        len = 1;
      }
    }
    // The last record is always written, so an empty table still gets an SST with both counts 0.
    out.writeRecord(type, slice(rec, len));
    out.writeRecord(0x00FF, ext);
  }

  private static byte[] slice(byte[] b, int len)
  {
    byte[] r = new byte[len];
    System.arraycopy(b, 0, r, 0, len);
    return r;
  }
}

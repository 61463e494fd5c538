package oracle.xdo.excel.user.biff;

import java.io.IOException;

import oracle.xdo.common.io.LE;

/** Records kept as read and written back unchanged. */
public class UnknownBlock extends BIFFBlock
{
  /** The bytes of data from start to end (inclusive), record headers included. */
  public UnknownBlock(byte[] data, int start, int end)
  {
    // data is held by reference and not copied; writeTo reads from it later. end is inclusive.
    mData = data;
    mStart = start;
    mEnd = end;
  }

  /** The type of the first record. */
  public int getType()
  {
    return LE.readUInt16(mData, mStart);
  }

  /** A copy of the bytes. */
  public byte[] getBytes()
  {
    // end is inclusive, so the length is end - start + 1.
    byte[] b = new byte[mEnd - mStart + 1];
    System.arraycopy(mData, mStart, b, 0, b.length);
    return b;
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    out.write(mData, mStart, mEnd - mStart + 1);
  }
}

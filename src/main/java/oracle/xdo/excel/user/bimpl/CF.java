package oracle.xdo.excel.user.bimpl;

import java.io.IOException;

import oracle.xdo.common.io.LE;
import oracle.xdo.excel.user.biff.BIFFWriter;

/**
 * A CF record (one rule of a conditional format), kept as read and written back unchanged.
 */
public class CF
{
  private byte[] mData;

  /**
   * The record whose header starts at start in data; end is the offset after it.
   */
  public CF(byte[] data, int start, int end)
  {
    // Drops the 4-byte header (type and length). end - start must be at least 4.
    mData = new byte[end - start - 4];
    System.arraycopy(data, start + 4, mData, 0, mData.length);
  }

  /** The record's data, without its header. */
  public byte[] getData()
  {
    return mData;
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    byte[] header = new byte[4];
    // The header is rebuilt from the data kept here. The length field is 16 bits.
    LE.writeUInt16(0x01B1, header, 0);
    LE.writeUInt16(mData.length, header, 2);
    out.write(header);
    out.write(mData);
  }
}

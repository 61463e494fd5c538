package oracle.xdo.excel.user.biff;

import java.io.IOException;

import oracle.xdo.common.io.LE;

/**
 * A BOUNDSHEET record: a sheet's name, visibility (0 visible, 1 hidden, 2 very hidden), type
 * (0 worksheet) and the stream position of its BOF, which is filled in once the sheet is written.
 */
public class BOUNDSHEET
{
  private int mPos;
  private int mState;
  private int mType;
  private String mName;
  private long mWrittenAt = -1;

  public BOUNDSHEET(int pos, int state, int type, String name)
  {
    mPos = pos;
    mState = state;
    mType = type;
    mName = name;
  }

  /** The record whose data starts at pos. */
  public BOUNDSHEET(byte[] data, int pos)
  {
    // Only the low two bits of the option byte are kept as the visibility.
    this((int)LE.readUInt32(data, pos), LE.readUInt8(data, pos + 4) & 0x03,
         LE.readUInt8(data, pos + 5), new BIFFString(data, pos + 6, 8).toString());
  }

  public int getPosition()
  {
    return mPos;
  }

  public int getState()
  {
    return mState;
  }

  public void setState(int state)
  {
    mState = state;
  }

  public int getType()
  {
    return mType;
  }

  public String getName()
  {
    return mName;
  }

  public void setName(String name)
  {
    mName = name;
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    // Kept so setPosition can patch this record later, so setPosition must come after writeTo.
    mWrittenAt = out.getFilePointer();
    byte[] name = SST.toUnicodeString(mName, false);
    byte[] d = new byte[6 + name.length];
    LE.writeInt32(mPos, d, 0);
    d[4] = (byte)mState;
    d[5] = (byte)mType;
    System.arraycopy(name, 0, d, 6, name.length);
    out.writeRecord(0x0085, d);
  }

  /** Fills in the position of the sheet's BOF, which starts at the current position of out. */
  public void setPosition(BIFFWriter out) throws IOException
  {
    mPos = (int)out.getFilePointer();
    byte[] b = new byte[4];
    LE.writeInt32(mPos, b, 0);
    // The +4 skips the record's type and size header to the position field. For example, a record
    // written at 100 gets its position at bytes 104 to 107.
    out.writeAt(mWrittenAt + 4, b);
  }
}

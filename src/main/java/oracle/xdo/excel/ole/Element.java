package oracle.xdo.excel.ole;

import oracle.xdo.common.io.LE;

/**
 * One directory entry of an OLE2 compound file: its name, type, place in the directory tree
 * and the stream it holds.
 */
public class Element
{
  public static final int TYPE_STORAGE = 1;
  public static final int TYPE_STREAM = 2;
  public static final int TYPE_ROOT = 5;

  private int mNo;
  /**
   * Every directory entry is exactly 128 bytes.
   */
  private byte[] mEntry = new byte[128];

  /** The 128-byte directory entry number no at offset off of dir. */
  Element(int no, byte[] dir, int off)
  {
    mNo = no;
    System.arraycopy(dir, off, mEntry, 0, 128);
  }

  public int getNo()
  {
    return mNo;
  }

  public String getName()
  {
    // The length is in bytes and includes the terminating null character, so "Book" gives 10 bytes
    // and 4 characters. A length below 2 gives an empty name.
    int len = LE.readUInt16(mEntry, 0x40);
    return len < 2 ? "" : LE.UTF16LEToString(mEntry, 0, len / 2 - 1);
  }

  public int getType()
  {
    return LE.readUInt8(mEntry, 0x42);
  }

  public int getColorFlag()
  {
    return LE.readUInt8(mEntry, 0x43);
  }

  public int getLeftSiblingID()
  {
    // Entry numbers are read as signed 32-bit values.
    return LE.readInt32(mEntry, 0x44);
  }

  public int getRightSiblingID()
  {
    return LE.readInt32(mEntry, 0x48);
  }

  public int getChildID()
  {
    return LE.readInt32(mEntry, 0x4C);
  }

  /** The CLSID, the state bits and the two time stamps (bytes 0x50-0x73 of the entry). */
  byte[] getCLSID()
  {
    byte[] b = new byte[16];
    System.arraycopy(mEntry, 0x50, b, 0, 16);
    return b;
  }

  int getStateBits()
  {
    return LE.readInt32(mEntry, 0x60);
  }

  /**
   * off is the offset of one of the two time stamps within the entry.
   */
  byte[] getTime(int off)
  {
    byte[] b = new byte[8];
    System.arraycopy(mEntry, off, b, 0, 8);
    return b;
  }

  public int getStart()
  {
    return LE.readInt32(mEntry, 0x74);
  }

  public long getSize()
  {
    // Read unsigned so that sizes of 2^31 and above stay positive.
    return LE.readUInt32(mEntry, 0x78);
  }

  /** Whether this is the workbook stream ("Workbook", or "Book" in older files). */
  public boolean isWorkbook()
  {
    String name = getName();
    // Only a stream counts; a storage with the same name does not.
    return getType() == TYPE_STREAM && (name.equals("Workbook") || name.equals("Book"));
  }
}

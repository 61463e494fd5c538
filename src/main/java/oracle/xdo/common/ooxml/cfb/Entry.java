package oracle.xdo.common.ooxml.cfb;

import java.io.UnsupportedEncodingException;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

/**
 * File Entry in a CFB file
 */
public class Entry {
  public static final int    TYPE_STORAGE = 0x01; // storage type
  public static final int    TYPE_STREAM  = 0x02; // stream type
  public static final int    TYPE_ROOT    = 0x05; // root storage type

  // directory entry name
  public byte[] mEntryName = null;
  // directory entry name length
  public int    mEntryNameLen = 0;
  // object type
  public int    mObjectType   = 0;
  // color flag
  public int    mColorFlag    = 0;
  // left sibling
  public int    mLeftSiblingID = -1;
  // right sibling
  public int    mRightSiblingID = -1;
  // child ID
  public int    mChildID      = -1;
  // CLSID
  public byte[] mCLSID        = null;
  // State Bits
  public int    mStateBits    = 0;
  // Creation Time
  public byte[] mCreationTime = null;
  // Midified Time
  public byte[] mMidifiedTime = null;
  // Starting Sector Location
  public int    mStartingSector = 0;
  // Stream Size in bytes
  public long   mStreamSize     = 0;

  /**
   * An entry with no name and object type 0, used as padding in the directory sector.
   */
  public Entry() {
  }

  public Entry(String entryName) {
    try {
      mEntryName = entryName.getBytes("UTF-16LE");      
      // The stored length counts the UTF-16 terminating null: for example, "Root Entry" gives 20 +
      // 2 = 22.
      mEntryNameLen = mEntryName.length + 2; // including terminal null
    } catch (UnsupportedEncodingException e) {
      Logger.log(e);
    }
  }

  public byte[] getBytes() {
    byte[] entry = new byte[CFBWriter.ELEMENT_SIZE];
    // The byte count is left unset, so all 128 bytes are zeroed. Null fields then keep zeros in
    // the output.
    LE.memset(0, entry);

    if (mEntryName != null)
      System.arraycopy(mEntryName, 0, entry, 0, mEntryName.length);

    LE.writeInt16(mEntryNameLen, entry, 64);
    LE.writeInt8(mObjectType, entry, 66);
    LE.writeInt8(mColorFlag, entry, 67);
    LE.writeInt32(mLeftSiblingID, entry, 68);
    LE.writeInt32(mRightSiblingID, entry, 72);
    LE.writeInt32(mChildID, entry, 76);

    if (mCLSID != null)
      System.arraycopy(mCLSID, 0, entry, 80, 16);

    LE.writeInt32(mStateBits, entry, 96);

    if (mCreationTime != null)
      System.arraycopy(mCreationTime, 0, entry, 100, 8);

    if (mMidifiedTime != null)
      System.arraycopy(mMidifiedTime, 0, entry, 108, 8);

    LE.writeInt32(mStartingSector, entry, 116);
    LE.writeInt64(mStreamSize, entry, 120);
    return entry;
  }
}

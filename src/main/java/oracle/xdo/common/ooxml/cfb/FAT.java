package oracle.xdo.common.ooxml.cfb;

import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;

/**
 * class to keep track of the FAT sectors
 */
public class FAT {
  private DIFAT                 mDIFAT;
  private RandomAccessFile      mRaf;
  private long                  mFATOffset;   // file offset of the current FAT
  private int                   mStartSector; // starting sector index
  private int                   mEndSector;   // ending sector index
  private int                   mNextSector;  // next sector index

  // if there is no previous sector, store this values
  private static final int      NO_PREV_SECTOR      = -1;
  
  /**
   * A value of -1 means no chain is open, so the next NORMAL or END entry has no earlier entry to
   * link from.
   */
  private long                  mPrevOffset         = NO_PREV_SECTOR;
  
  private static final int      SECTOR_SIZE = 512;

  // the other sector type for FAT
  public static final int      TYPE_NORMAL         = 0;
  public static final int      TYPE_FREESECT       = -1;
  public static final int      TYPE_ENDOFCHAIN     = -2;
  public static final int      TYPE_FATSECT        = -3;
  public static final int      TYPE_DIFSECT        = -4;

  public FAT(RandomAccessFile raf) throws IOException {
    mDIFAT = new DIFAT(raf, this);
    mRaf = raf;
    init();
  }

  private void init() throws IOException {
    mFATOffset = mRaf.getFilePointer();
    mStartSector = 0;
    // one FAT sector holds 128 entries
    mEndSector = mStartSector + 127;
    mNextSector = 0;
    // initialize file space in the FAT
    writeInitFAT();
    // add sector with FATSECT
    addSector(TYPE_FATSECT);
    // The FAT sector registers itself as FATSECT before it is recorded in the DIFAT.
    mDIFAT.addFAT(offsetToSectorIndex(mFATOffset));
  }

  private void writeInitFAT() throws IOException {
    // write OxFF array
    byte[] sector = new byte[SECTOR_SIZE];
    LE.memset(0xff, sector, 0, SECTOR_SIZE - 1);
    mRaf.write(sector);
  }

  public void addSector(int type) throws IOException {
    // Callers must call this right after writing a sector; the sector just written is the one
    // before the file pointer.
    int sectorNo = offsetToSectorIndex(mRaf.getFilePointer()) - 1;
    if (sectorNo != mNextSector) {
      // something wrong happened
      Logger.log("CFB FAT: Fatal Error! - Something wrong happened. FAT is corrupted.",
                 Logger.ERROR);
    }
    // set value in the current sector
    long offset = mFATOffset + ((mNextSector - mStartSector) * 4);
    switch (type) {
    case TYPE_NORMAL:
      // Each NORMAL or END entry makes the previous entry in the chain point to this one; the END
      // entry then closes the chain.
      if (mPrevOffset > 0) {
        setValue(mNextSector, mPrevOffset);
      }
      mPrevOffset = offset;
      break;
    case TYPE_ENDOFCHAIN:
      if (mPrevOffset > 0) {
        setValue(mNextSector, mPrevOffset);
      }
      setValue(TYPE_ENDOFCHAIN, offset);
      mPrevOffset = NO_PREV_SECTOR;
      break;
    default:
      setValue(type, offset);
    }
    // increment sector index
    if (mNextSector == mEndSector) {
      // if it's the end
      createNewFAT();
    } else {
      mNextSector ++;
    }
  }

  private void setValue(int val, long offset)
  throws IOException {
    long posBak = mRaf.getFilePointer();
    mRaf.seek(offset);
    LE.writeInt32(val, mRaf);
    mRaf.seek(posBak);
  }

  /**
   * Called when entry 127 of the current FAT sector is used. The new FAT sector is appended where
   * the file pointer is and also takes a FATSECT entry in itself.
   */
  private void createNewFAT()
  throws IOException {
    // update FAT offset of the new FAT
    mFATOffset = mRaf.getFilePointer();
    // set starting index of the current sector
    mStartSector = mEndSector + 1;
    // set ending index of the current sector
    mEndSector = mStartSector + 127;
    // set next sector index
    mNextSector = mStartSector;
    // initialize file space in the FAT
    writeInitFAT();
    // add sector with FATSECT
    addSector(TYPE_FATSECT);
    mDIFAT.addFAT(offsetToSectorIndex(mFATOffset));
  }
  
  /**
   * translate file offset to sector index
   * @param offset File Offset
   */
  public static int offsetToSectorIndex(long offset) {
    return (int)(offset / (long)SECTOR_SIZE - 1);
  }

}

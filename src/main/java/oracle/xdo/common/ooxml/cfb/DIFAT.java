package oracle.xdo.common.ooxml.cfb;

import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.xdo.common.io.LE;

/**
 * class to keep track of the DIFAT sectors
 */
public class DIFAT {
  private RandomAccessFile      mRaf;
  private FAT                   mFAT;
  /**
   * This starts at header offset 76, where the DIFAT array in the header begins; later it points
   * to the current DIFAT sector.
   */
  private long                  mOffset;    // file offset of the next DIFAT
  private boolean               mInHeader;  // true if it's currently in the
                                            // header

  private int                   mCount;       // number of entries in the current block
  private int                   mTotalCount;  // # of FAT sectors
  private int                   mDIFATCount;    // # of DIFAT blocks

  /**
   * The header holds 109 FAT sector numbers: (512 - 76) / 4.
   */
  private static final int      HEAD_MAX_COUNT = 109;
  /**
   * Each DIFAT sector holds 127 FAT sector numbers; its last 4 bytes link to the next DIFAT
   * sector.
   */
  private static final int      DIFAT_MAX_COUNT = 127;
  
  private static final int      SECTOR_SIZE = 512;
  
  // offset from the beginning of the file
  public static final long      OFFSET_FAT_COUNT    = 44L;
  public static final long      OFFSET_DIFAT_START  = 68L;
  public static final long      OFFSET_DIFAT_COUNT  = 72L;
  public static final long      OFFSET_FIRST_DIFAT  = 76L;

  public DIFAT(RandomAccessFile raf, FAT fat) {
    mRaf = raf;
    mFAT = fat;
    mOffset = OFFSET_FIRST_DIFAT;
    mInHeader = true;
    mCount = 0;
    mDIFATCount = 0;
  }

  /**
   * Set value to the header
   * @param val value to set
   * @param offset offse tof the target sector
   */
  private void setValue(int val, long offset)
  throws IOException {
    // Saves and restores the file pointer, because the other writers append at the current
    // position.
    long posBak = mRaf.getFilePointer();
    mRaf.seek(offset);
    LE.writeInt32(val, mRaf);
    mRaf.seek(posBak);
  }
  
  /**
   * add FAT block index
   * @param sector Index of the FAT block
   */
  public void addFAT(int sector)
  throws IOException {
    if (mInHeader) {
      addFATInHeader(sector);
    } else {
      addFATInDIFAT(sector);
    }
  }

  /**
   * add FAT in the CFB header
   * @param sector Index of the FAT block
   */
  private void addFATInHeader(int sector)
  throws IOException {
    // The first 109 FAT sectors are listed in the header; the 110th one triggers the first DIFAT
    // sector.
    if (mCount == HEAD_MAX_COUNT) {
      // already full && create a new DIFAT sector
      createNewDIFAT();
      addFATInDIFAT(sector);
    } else {
      // still space left in the header
      setValue(sector, mOffset + (mCount*4));
      mCount ++;
      mTotalCount ++;
      // update total number of FAT blocks
      setValue(mTotalCount, OFFSET_FAT_COUNT);
    }
  }

  /**
   * add FAT in the DIFAT sectors
   * @param sector Index of the FAT block
   */
  private void addFATInDIFAT(int sector)
  throws IOException {
    if (mCount == DIFAT_MAX_COUNT) {
      // already full
      // create a new DIFAT sector
      createNewDIFAT();
    }
    // still space left in the DIFAT sector
    // mCount, mOffset, and mInHeader have been already updated
    setValue(sector, mOffset + (mCount*4));
    mCount ++;
    mTotalCount ++;
    // update total number of FAT blocks
    setValue(mTotalCount, OFFSET_FAT_COUNT);
  }

  /**
   * create a DIFAT sector
   */
  private void initDIFAT()
  throws IOException {
    // initialize the DIFAT sector
    byte[] sector = new byte[SECTOR_SIZE];
    // The whole sector is filled with 0xff first, so unused slots read as free (-1).
    LE.memset(0xff, sector, 0, SECTOR_SIZE - 1);
    // set pointer to the last sector of the DIFAT sector
    long val = 0xfffffffeL;   // end of chain marker
    LE.writeUInt32(val, sector, SECTOR_SIZE - 4);
    // write to the file
    mRaf.write(sector);
  }
  
  /**
   * create a new DIFAT sector
   */
  private void createNewDIFAT()
  throws IOException {
    // store the current offset
    long prevOffset = mOffset;
    // keep offset of the new DIFAT
    mOffset = mRaf.getFilePointer();
    // initialize count to zero
    mCount = 0;
    // initialize the DIFAT sector
    initDIFAT();
    // add DIFAT block with FAT
    mFAT.addSector(FAT.TYPE_DIFSECT);
    // set new DIFAT start value
    int sectorNo = FAT.offsetToSectorIndex(mOffset);
    // The first DIFAT sector is linked from the header; each later one is linked from the last
    // slot of the previous sector.
    if (mInHeader) {
      setValue(sectorNo, OFFSET_DIFAT_START);
    } else {
      // link the previous DIFAT to the new one
      setValue(sectorNo, (prevOffset+4*DIFAT_MAX_COUNT));
    }
    // increment DIFAT block count
    mDIFATCount ++;
    setValue(mDIFATCount, OFFSET_DIFAT_COUNT);
    // set InHeader flag false
    mInHeader = false;
  }

}

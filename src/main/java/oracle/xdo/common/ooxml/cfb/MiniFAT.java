package oracle.xdo.common.ooxml.cfb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.xdo.common.io.LE;

/**
 * class to keep track of the MiniFAT sectors and Mini Stream
 */
public class MiniFAT {
  private FAT                   mFAT;
  private ByteArrayOutputStream mMiniFAT = new ByteArrayOutputStream();
  private ByteArrayOutputStream mMiniStream = new ByteArrayOutputStream();
  private int                   mMiniStreamSector = -1;
  private long                  mMiniStreamSize = 0;
  private RandomAccessFile      mRaf;

  public MiniFAT(RandomAccessFile raf, FAT fat) {
    mRaf = raf;
    mFAT = fat;
  }

  public int getMiniStreamSector() {
    return mMiniStreamSector;
  }

  public long getMiniStreamSize() {
    return mMiniStreamSize;
  }

  public int addStream(byte[] data, int len) {
    // Mini sectors are 64 bytes, so a 100-byte stream takes 2 of them.
    int numSecs = (int)Math.ceil((double)len / 64d);
    // Each mini FAT entry is 4 bytes, so this gives the first mini sector number for the new
    // stream.
    int sec = mMiniFAT.size() / 4;
    byte[] tmp = new byte[numSecs*4];
    for (int i = 0; i < numSecs; i++) { /* Write Mini FAT */
      if (i == numSecs - 1) {
        // -2 as an unsigned value writes the end-of-chain marker 0xFFFFFFFE.
        LE.writeUInt32(-2L, tmp, i * 4);
      } else {
        LE.writeUInt32(sec+i+1, tmp, i * 4);
      }
    }
    // write sectors
    mMiniFAT.write(tmp, 0, tmp.length);
    // write data to mini stream
    mMiniStream.write(data, 0, len);
    if (len < numSecs*64) {
      // pad 0x00
      for (int i = 0; i < numSecs*64 - len; i++) {
        mMiniStream.write(0);
      }
    }
    return sec;
  }

  /**
   * This must run before the directory is written, because it fixes where the Mini Stream lies and
   * how big it is, and the root entry stores both.
   */
  public void write() throws IOException {
    // write Mini FAT
    int size = mMiniFAT.size();
    int numSecs = (int)Math.ceil((double)size / (double)CFBWriter.SECTOR_SIZE);
    // pad 0xff
    for (int i = 0; i < numSecs*CFBWriter.SECTOR_SIZE - size; i++) {
      // Unused mini FAT slots are set to 0xff, which means free (-1).
      mMiniFAT.write(0xff);
    }
    // fix Mini FAT first sector and count
    int sec = numSecs == 0 ? FAT.TYPE_ENDOFCHAIN : FAT.offsetToSectorIndex(mRaf.getFilePointer());
    long current = mRaf.getFilePointer();
    // Header offsets 60 and 64 hold the first mini FAT sector and the number of mini FAT sectors.
    mRaf.seek(60);
    LE.writeInt32(sec, mRaf);
    LE.writeInt32(numSecs, mRaf);
    mRaf.seek(current);
    // write Mini FAT sectors and register them in FAT
    byte[] data = mMiniFAT.toByteArray();
    for (int i = 0; i < numSecs; i++) {
      mRaf.write(data, i*CFBWriter.SECTOR_SIZE, CFBWriter.SECTOR_SIZE);
      if (i == numSecs - 1) {
        mFAT.addSector(FAT.TYPE_ENDOFCHAIN);
      } else {
        mFAT.addSector(FAT.TYPE_NORMAL);
      }
    }

    // write Mini Stream
    size = mMiniStream.size();
    // The size is recorded before padding, so the root entry holds the true Mini Stream length.
    mMiniStreamSize = size;
    numSecs = (int)Math.ceil((double)size/(double)CFBWriter.SECTOR_SIZE);
    // pad 0x00
    for (int i = 0; i < numSecs*CFBWriter.SECTOR_SIZE - size; i++) {
      mMiniStream.write(0);
    }
    // get the current sector
    mMiniStreamSector
      = numSecs == 0 ? FAT.TYPE_ENDOFCHAIN : FAT.offsetToSectorIndex(mRaf.getFilePointer());
    // write Mini Stream sectors and register them in FAT
    data = mMiniStream.toByteArray();
    for (int i = 0; i < numSecs; i++) {
      mRaf.write(data, i*CFBWriter.SECTOR_SIZE, CFBWriter.SECTOR_SIZE);
      if (i == numSecs - 1) {
        mFAT.addSector(FAT.TYPE_ENDOFCHAIN);
      } else {
        mFAT.addSector(FAT.TYPE_NORMAL);
      }
    }
  }

}

package oracle.xdo.common.ooxml.cfb;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import oracle.xdo.common.io.LE;

/**
 * A class to create a CFB file.
 */
public class CFBWriter {
  /**
   * Sector size 512 matches the sector shift of 9 written into the header; every offset-to-sector
   * conversion divides by this.
   */
  public static final int        SECTOR_SIZE         = 512;
  /**
   * A directory entry is 128 bytes, so four entries fill exactly one sector.
   */
  public static final int        ELEMENT_SIZE        = 128;
  /**
   * Streams smaller than this go into the Mini Stream; the others get whole sectors of
   * their own. It must agree with the cut-off written at header offset 56.
   */
  public static final int        MIN_STREAM_CUTOFF   = 4096;

  /**
   * Opened in the constructor and closed only by close(); FAT, DIFAT and MiniFAT all write through
   * this same handle.
   */
  private RandomAccessFile       mRaf;
  private FAT                    mFAT;
  private MiniFAT                mMiniFAT;
  private ArrayList              mEntries            = new ArrayList();
  private Entry                  mRoot;

  /**
   * Constructor. Creates (or truncates) the specified output file.
   * @param outFile Name of the output CFB file
   */
  public CFBWriter(File outFile) throws IOException {
    // Calling setLength(0) discards any old contents, so sector numbers are counted from a file
    // that holds only what this writer adds.
    mRaf = new RandomAccessFile(outFile, "rw");
    mRaf.setLength(0);
    init();
  }

  /**
   * initialize all structures
   */
  private void init() throws IOException {
    // add sector for CFB header (512 bytes)
    writeDummyHeader();
    // initialize FAT, DIFAT and MiniFAT.
    mFAT = new FAT(mRaf);
    // The FAT has to exist first: its constructor writes the first FAT sector right after the
    // header, so that sector is sector 0.
    mMiniFAT = new MiniFAT(mRaf, mFAT);
  }

  /**
   * close the CFB file. If any changes of FAT, MiniFAT and elements are made,
   * CFB file should be closed before another CFB file is created.
   */
  public void close() throws IOException {
    // write Mini Stream and MiniFAT
    mMiniFAT.write();
    // write Elements
    writeEntries(mMiniFAT);
    // close RandamAccessFile
    mRaf.close();
  }

  /**
   * write dummy header to the CFB file
   */
  private void writeDummyHeader() throws IOException {
    byte[] header = new byte[SECTOR_SIZE];
    // The range ends seem to be inclusive: 0..75 is zeroed and 76..511 (the header DIFAT array) is
    // filled with 0xff, meaning unused.
    LE.memset(0, header, 0, 75);
    LE.memset(0xff, header, 76, 511);

    // Set Header Signature (D0CF11E0A1B11AE1)
    header[0] = (byte)0xd0;
    header[1] = (byte)0xcf;
    header[2] = (byte)0x11;
    header[3] = (byte)0xe0;
    header[4] = (byte)0xa1;
    header[5] = (byte)0xb1;
    header[6] = (byte)0x1a;
    header[7] = (byte)0xe1;
    // Set Version Number (Minor:003E, Major:0003)
    header[24] = (byte)0x3e;
    header[26] = (byte)0x03;
    // Set Byte Ordering (FFFE)
    header[28] = (byte)0xfe;
    header[29] = (byte)0xff;
    LE.writeInt16(9, header, 30); // Sector Shift (0009)
    LE.writeInt32(6, header, 32); // Mini Sector Shift (6)
    // Byte 57 set to 0x10 gives the little-endian value 0x1000 (4096) at offset 56.
    header[57] = (byte)0x10; // Mini Stream Cut-Off Size (0x00001000)
    // -2 is the end-of-chain marker. MiniFAT.write() replaces this value, and createNewDIFAT()
    // replaces the DIFAT start at 68 once one is needed.
    LE.writeInt32(-2, header, 60); // First Mini FAT Sector
    LE.writeInt32(-2, header, 68); // First DIFAT Sector

    // write to file
    mRaf.write(header);
  }

  /**
   * add the specified file to Mini Stream or the CFB file.
   * @param file The file to be added to the CFB file.
   * @return StartingSectorLocation of the contents to be stored in File Entry
   */
  public int addStream(File file) throws IOException {
    int ret = 0;
    long size = file.length();
    if (size < MIN_STREAM_CUTOFF) { /* if (size is smaller than 4K) */
      byte[] data = new byte[(int)size];
      // read input stream
      BufferedInputStream in = null;
      try {
        in = new BufferedInputStream(new FileInputStream(file));
        // A single read() call may return fewer bytes than asked for. In that case the rest of
        // data stays zero but is still added in full.
        in.read(data, 0, data.length);
        // add to the Mini FAT and Mini Stream
        ret = mMiniFAT.addStream(data, data.length);
      } finally {
        if (in != null) in.close();
      }
    } else { /* if (size is larger than 4K) */
      // The large stream starts at the current end of the file. Subtracting one from the sector
      // count skips the header, so a pointer at 1024 gives sector 1.
      ret = offsetToSectorIndex(mRaf.getFilePointer());
      // write to the CFB file
      writeContents(file, 0);
    }
    return ret;
  }
  /**
   * add the specified data to Mini Stream or the CFB file.
   * @param data The data to be added to the CFB file.
   * @param size The data size to be added to the CFB file. (bytes)
   * @return StartingSectorLocation of the contents to be stored in File Entry
   */
  public int addStream(byte[] data, int size) throws IOException {
    int ret = 0;
    if (size < MIN_STREAM_CUTOFF) {
      // add to the Mini FAT and Mini Stream
      ret = mMiniFAT.addStream(data, size);
    } else {
      // Same sector numbering as for files: (offset / 512) - 1.
      ret = offsetToSectorIndex(mRaf.getFilePointer());
      // write contents to file
      InputStream in = new ByteArrayInputStream(data, 0, size);
      writeContents(in, 0);
      in.close();
    }
    return ret;
  }
  /**
   * Passes the whole array length, so this uses the same cut-off rule as addStream(byte[], int).
   */
  public int addStream(byte[] data) throws IOException {
    return addStream(data, data.length);
  }

  /**
   * add a CFB file entry
   * @param e Entry to add
   */
  public void addEntry(Entry e) {
    // If more than one root entry is added, the last one wins as mRoot. Every root is still fixed
    // up in writeEntries.
    if (e.mObjectType == Entry.TYPE_ROOT)
      mRoot = e;
    mEntries.add(e);
  }

  /**
   * Write Elements. In case the root is a Stream, direcotries can't be added
   * after Mini Stream Sector is fixed.
   * @param miniFAT MiniFAT object
   */
  private void writeEntries(MiniFAT miniFAT) throws IOException {
    // fix the first Directory Sector Location (offset 48)
    int sec = offsetToSectorIndex(mRaf.getFilePointer());
    // Header offset 48 holds the first directory sector; the file pointer is put back so the
    // entries are appended.
    long current = mRaf.getFilePointer();
    mRaf.seek(48);
    LE.writeInt32(sec, mRaf);
    mRaf.seek(current);
    // write Entries
    int mod = mEntries.size() % 4;
    if (mod != 0) {
      int toBeAdded = (4 - mod);
      for (int i = 0; i < toBeAdded; i++) {
        Entry e = new Entry();
        mEntries.add(e);
      }
    }
    int size = mEntries.size();
    for (int i = 0; i < size; i++) {
      Entry entry = (Entry)mEntries.get(i);
      // The root's start sector and size only exist after MiniFAT.write(), which is why close()
      // calls it before this.
      if (entry.mObjectType == Entry.TYPE_ROOT) {
        // fix the ROOT Entry: Mini Stream size and location in Mini FAT
        entry.mStartingSector = miniFAT.getMiniStreamSector();
        entry.mStreamSize = miniFAT.getMiniStreamSize();
      }
      byte[] bytes = entry.getBytes();
      mRaf.write(bytes);
      // add FAT if the current sector is the last one
      if ((i + 1) % 4 == 0) {
        if (i == size - 1) {
          mFAT.addSector(FAT.TYPE_ENDOFCHAIN);
        } else {
          mFAT.addSector(FAT.TYPE_NORMAL);
        }
      }
    }
  }

  /**
   * Write file contents to the CFB file
   * @param file File to write
   * @param pad Value used to pad the last sector
   * @return Size of the written data (bytes)
   * @throws IOException
   */
  private int writeContents(File file, int pad) throws IOException {
    int streamSize = 0;
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      streamSize = writeContents(in, pad);
    } finally {
      if (in != null) in.close();
    }
    return streamSize;
  }

  /**
   * write contents to the CFB file
   * @param in InputStream to write
   * @param pad Value used to pad the last sector
   * @return Size of the written data (bytes)
   */
  private int writeContents(InputStream in, int pad) throws IOException {
    // write to the CFB file
    byte[] block = new byte[SECTOR_SIZE];
    int streamSize = 0;
    // store the first block
    int readSize = in.read(block, 0, SECTOR_SIZE);
    while (readSize != -1) {
      if (readSize < SECTOR_SIZE) {
        // Fills the tail of a short block with the pad value so that a whole sector is still
        // written.
        LE.memset(pad, block, readSize, SECTOR_SIZE - 1);
      }
      // Every block is written as a full 512 bytes, but streamSize counts only the bytes actually
      // read.
      mRaf.write(block);
      streamSize += readSize;
      // This reads ahead so the sector just written can be marked as end-of-chain when no more
      // data follows. An empty input writes nothing and adds no FAT entry.
      readSize = in.read(block, 0, SECTOR_SIZE);
      // add FAT sector if the current block is the last one
      if (readSize == -1)
        mFAT.addSector(FAT.TYPE_ENDOFCHAIN);
      else
        // otherwise, increment FAT value
        mFAT.addSector(FAT.TYPE_NORMAL);
    }
    return streamSize;
  }

  /**
   * translate file offset to sector index
   * @param offset File Offset
   */
  private static int offsetToSectorIndex(long offset) {
    // Sector -1 is the header, so offset 512 maps to sector 0.
    return (int)(offset / (long)SECTOR_SIZE - 1);
  }
}

/*
 * Parses a TrueType font or font collection, held in a file or a byte array, and exposes its
 * tables, glyph data, metrics and names. Each constructor reads the leading tag. For a collection
 * it reads the offset list and picks one table directory; readTableDir then builds a tag-keyed
 * directory that every later table lookup goes through. Per-table records (head, hhea, hmtx, loca,
 * maxp, name, post, PCLT, cmap) are parsed on first access and cached in fields, all sharing one
 * seekable reader, and no method is synchronized. Size-based getters divide font-unit values by
 * unitsPerEm and multiply by the point size, logging and returning 0 on I/O failure.
 */
package oracle.xdo.common.font;

import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

import oracle.xdo.common.io.BufferedRandomAccessFile;
import oracle.xdo.common.io.ByteArray;
import oracle.xdo.common.io.RandomAccessFileOrMemory;
import oracle.xdo.common.lang.ScriptUtil;
import oracle.xdo.common.log.Logger;

/**
 * XDO implementation for TrueType.
 *
 * @see BaseFont
 *
 */
public class TrueTypeFont
  implements BaseFont
{
  public final static String RCS_ID = "$Header: xdo/src/oracle/xdo/common/font/TrueTypeFont.java /main/14 2014/09/12 17:04:13 jdoe Exp $";

  /**
   * Byte widths of the font data types; the stream readers allocate buffers of exactly these
   * sizes.
   */
  protected final static int SIZEOF_CHAR = 1;
  protected final static int SIZEOF_BYTE = 1;
  protected final static int SIZEOF_SHORT = 2;
  protected final static int SIZEOF_USHORT = 2;
  protected final static int SIZEOF_LONG = 4;
  protected final static int SIZEOF_ULONG = 4;
  protected final static int SIZEOF_FIXED = 4;
  protected final static int SIZEOF_F2DOT14 = 2;

  /**
   * Path of the font file, or null when built from a byte array; getAwtFont only loads an AWT font
   * when it is set.
   */
  private String mFontpath;
  /**
   * Collection index as passed in; an out-of-range value is kept here unchanged even though
   * directory 0 is the one parsed.
   */
  private int mTTCNo;
  private boolean mIsTTC = false;
  /**
   * Single reader shared by every parsing method; each table read seeks first, so its position
   * between calls carries no meaning. close sets it to null.
   */
  private RandomAccessFileOrMemory mRaf = null;
  /**
   * Total byte count of the source, the bound checkRange tests offset plus length against.
   */
  private long mDataLength = 0;
  /**
   * Created by getAwtFont and cached once non-null.
   */
  private java.awt.Font mAwtFont = null;

  /** @see #getTableDir */
  private TTFTableDir mTableDir = null;

  /**
   * Collection header data, present only when the first tag is ttcf.
   */
  protected class TTCInfo
    implements Serializable
  {
    /**
     * Number of fonts in the collection, read as an unsigned 32-bit value.
     */
    long mDirectoryCount = 1;
    /**
     * Absolute offsets of each member font's table directory, indexed by collection number.
     */
    long []mOffsets;
  }

  private TTCInfo mTTCInfo = null;

  private TTFCmap mCmap = null;
  
  /**
   * Font-wide glyph bounds copied from the head table, in font units.
   */
  public class BoundingBox
    implements Serializable
  {
    public int mXMin;
    public int mYMin;
    public int mXMax;
    public int mYMax;
  }

  protected class Head
    implements Serializable
  {
    /**
     * Font units per em; every size-scaled getter divides by it.
     */
    int mUnitsPerEm;
    int mXMin;
    int mYMin;
    int mXMax;
    int mYMax;
    /**
     * Style bit field; bit 0x01 is tested for bold and 0x02 for italic.
     */
    int mMacStyle;
    /**
     * Compared with LOC_FORMAT_SHORT in getGlyphOffset: 0 selects 16-bit halved offsets in loca,
     * anything else 32-bit offsets.
     */
    int mIndexToLocFormat;
  }

  private Head mHead = null;

  protected class Hhea
    implements Serializable
  {
    int mAscender; 
    int mDescender; 
    int mLineGap; 
    int mAdvanceWidthMax; 
    /**
     * How many glyphs have their own advance width in hmtx; later glyphs repeat the last one.
     */
    int mNumberOfHMetrics;
  }

  private Hhea mHhea = null;


  protected class Hmtx
    implements Serializable
  {
    /**
     * Both arrays are sized to numGlyphs and indexed by glyph index.
     */
    int []mAdvanceWidth;
    int []mLsb;
  }

  private Hmtx mHmtx = null;

  public static int LOC_FORMAT_SHORT = 0;
  public static int LOC_FORMAT_LONG = 1;

  protected class Loca
    implements Serializable
  {
    /**
     * Raw loca bytes, decoded per lookup rather than expanded up front.
     */
    byte []mData;
  }

  private Loca mLoca = null;

  protected class Maxp
    implements Serializable
  {
    /**
     * Glyph count from maxp; sizes the hmtx arrays.
     */
    int mNumGlyphs;
  }

  private Maxp mMaxp = null;

  protected class Name
    implements Serializable
  {
    String mVersion; // Version
    String mFamilyName; // Font Family name
    String mFullName; // Font Full name
  }

  private Name mName = null;

  protected class Post
    implements Serializable
  {
    float mItalicAngle;
    int mUnderlinePosition;
    int mUnderlineThickness;
    boolean mIsFixedPitch;
  }

  private Post mPost = null;

  /**
   * Cap and x heights, either read from PCLT or measured from glyph outlines.
   */
  protected class PCLT
    implements Serializable
  {
    int mXHeight;
    int mCapHeight;
  }

  private PCLT mPCLT = null;


  //
  // Byte array reader
  //

  public static int readCHAR(byte []b, int offset)
  {
    // Keeps the sign: byte 0xFF yields -1.
    int b1 = b[offset];
    return b1;
  }

  public static int readBYTE(byte []b, int offset)
  {
    int b1 = b[offset];
    // Masks to 0..255, so byte 0xFF yields 255.
    return b1 & 0xff;
  }

  public static int readSHORT(byte []b, int offset)
  {
    int b1 = b[offset];
    int b2 = b[offset+1];
    // Signed 16-bit: the high byte keeps its sign, the low byte is masked. Bytes FF FE give -256 +
    // 254 = -2.
    return (b1 << 8) + (b2 & 0xff);
  }

  public static int readUSHORT(byte []b, int offset)
  {
    int b1 = b[offset];
    int b2 = b[offset+1];
    // Both bytes masked, giving 0..65535; bytes FF FE give 65534.
    return ((b1 & 0xff) << 8) + (b2 & 0xff);
  }

  public static int readLONG(byte []b, int offset)
  {
    int b1 = b[offset];
    int b2 = b[offset+1];
    int b3 = b[offset+2];
    int b4 = b[offset+3];
    // Signed 32-bit big-endian; only the top byte contributes a sign.
    return (b1 << 24) + ((b2 & 0xff) << 16) +
           ((b3 & 0xff) << 8) + (b4 & 0xff);
  }

  public static long readULONG(byte []b, int offset)
  {
    // Widens to long and masks off sign extension, so bytes FF FF FF FF give 4294967295 instead of
    // -1.
    return ((long)readLONG(b, offset) & 0x0ffffffffL);
  }

  public static float readFIXED(byte []b, int offset)
  {
    // 16.16 fixed: signed integer part plus the low word over 65536. Bytes 00 01 80 00 give 1 +
    // 32768/65536 = 1.5.
    return readSHORT(b, offset) +
                  (readUSHORT(b, offset+2) / 65536.0F);
  }

  public static float readF2DOT14(byte[] b, int offset)
  {
    int val = readSHORT(b, offset);
    // 2.14 fixed: the arithmetic shift yields the signed integer part and the low 14 bits a
    // fraction over 16384. 0x7000 gives 1 + 12288/16384 = 1.75; 0xC000 reads as -16384, giving -1
    // + 0 = -1.0.
    return (float)(val >> 14) + (float)(val & 0x3fff)/16384.0F;
  }

  public static String readTAG(byte []b, int offset) {
    String tag = null;
    try {
      // One byte per char, so tags come back as 4-character strings that compare directly with
      // literals such as "cmap".
      tag = new String(b, offset, 4, "ISO-8859-1"); // latin-1
    } catch (UnsupportedEncodingException e) {
      // will not be happen with "ISO-8859-1"
      e.printStackTrace();
    }
    // null only if the charset lookup fails.
    return tag;
  }

  //
  // Stream reader
  //

  public static int readCHAR(RandomAccessFileOrMemory raf)
    throws IOException
  {
    // Each stream reader reads exactly its type's width at the reader's current position,
    // advancing it, and decodes with the byte-array variant.
    byte []b = new byte[SIZEOF_CHAR];
    raf.read(b);
    return readCHAR(b, 0);
  }

  public static int readBYTE(RandomAccessFileOrMemory raf)
    throws IOException
  {
    byte []b = new byte[SIZEOF_BYTE];
    raf.read(b);
    return readBYTE(b, 0);
  }

  public static int readSHORT(RandomAccessFileOrMemory raf)
    throws IOException
  {
    byte []b = new byte[SIZEOF_SHORT];
    raf.read(b);
    return readSHORT(b, 0);
  }

  public static int readUSHORT(RandomAccessFileOrMemory raf)
    throws IOException
  {
    byte []b = new byte[SIZEOF_USHORT];
    raf.read(b);
    return readUSHORT(b, 0);
  }

  public static int readLONG(RandomAccessFileOrMemory raf)
    throws IOException
  {
    byte []b = new byte[SIZEOF_LONG];
    raf.read(b);
    return readLONG(b, 0);
  }

  public static long readULONG(RandomAccessFileOrMemory raf)
    throws IOException
  {
    byte []b = new byte[SIZEOF_ULONG];
    raf.read(b);
    return readULONG(b, 0);
  }

  public static float readFIXED(RandomAccessFileOrMemory raf)
    throws IOException
  {
    byte []b = new byte[SIZEOF_FIXED];
    raf.read(b);
    return readFIXED(b, 0);
  }

  public static float readF2DOT14(RandomAccessFileOrMemory raf)
    throws IOException
  {
    byte[] b = new byte[SIZEOF_F2DOT14];
    raf.read(b);
    return readF2DOT14(b, 0);
  }

  public static String readTAG(RandomAccessFileOrMemory raf)
    throws IOException
  {
    byte []b = new byte[4];
    raf.read(b);
    return readTAG(b, 0);
  }


  //
  // Byte array writer
  //

  public static void writeTAG(String tag, byte []b, int offset) {
    // Writers store big-endian, mirroring the readers; only the low byte of each of the first four
    // chars is kept, and a shorter string throws StringIndexOutOfBoundsException.
    b[offset]   = (byte)tag.charAt(0);
    b[offset+1] = (byte)tag.charAt(1);
    b[offset+2] = (byte)tag.charAt(2);
    b[offset+3] = (byte)tag.charAt(3);
  }

  public static void writeCHAR(int val, byte []b, int offset) {
    b[offset] = (byte)val;
  }

  public static void writeBYTE(int val, byte []b, int offset) {
    b[offset] = (byte)val;
  }

  public static void writeSHORT(int val, byte []b, int offset) {
    // The signed and unsigned variants are identical: only the low 16 bits are kept, so 65534 and
    // -2 both write FF FE.
    b[offset]   = (byte)(val >> 8);
    b[offset+1] = (byte)val;
  }

  public static void writeUSHORT(int val, byte []b, int offset) {
    b[offset]   = (byte)(val >> 8);
    b[offset+1] = (byte)val;
  }

  public static void writeLONG(int val, byte []b, int offset) {
    b[offset]   = (byte)(val >> 24);
    b[offset+1] = (byte)(val >> 16);
    b[offset+2] = (byte)(val >> 8);
    b[offset+3] = (byte)val;
  }

  public static void writeULONG(long val, byte []b, int offset) {
    // Keeps the low 32 bits of the long, so 4294967295 writes FF FF FF FF.
    b[offset]   = (byte)(val >> 24);
    b[offset+1] = (byte)(val >> 16);
    b[offset+2] = (byte)(val >> 8);
    b[offset+3] = (byte)val;
  }

  public static void writeFIXED(float val, byte []b, int offset) {
  }

  public static void writeF2DOT14(float val, byte []b, int offset) {
  }



  //
  // Constructors
  //

  public TrueTypeFont(String fontpath, int ttcno)
    throws IOException
  {
    long tableDirOff = 0;
    mFontpath = fontpath;
    mTTCNo = ttcno;
    // Reads through a 2048-byte buffer; the file length is taken separately for range checks.
    mRaf = new BufferedRandomAccessFile(fontpath, "r", 2048);
    mDataLength = new File(fontpath).length();
    // A collection starts with ttcf; any other tag is treated as a single font whose table
    // directory starts at offset 0.
    String tag = readTAG(mRaf);
    if (tag.equals("ttcf")) {
      mIsTTC = true;
      readTTC();
      // An out-of-range index is logged and replaced by 0 for choosing the directory. For example,
      // a collection of 3 fonts opened with ttcno 5 parses directory 0.
      if(ttcno<0 || ttcno>=mTTCInfo.mDirectoryCount) {
        Logger.log("Wrong ttcno! "+fontpath+"("+ttcno+")."+
                   " Use 0 instead.", Logger.ERROR);
        ttcno = 0;
      }
      tableDirOff = mTTCInfo.mOffsets[ttcno];
    } else {
      mIsTTC = false;
      tableDirOff = 0;
    }
    // Must run after readTTC, which reads the collection header from the position just after the
    // tag.
    readTableDir(tableDirOff);
  }

  public TrueTypeFont(byte []fontData, int ttcno)
    throws IOException
  {
    long tableDirOff = 0;
    // No path, so getAwtFont never builds an AWT font for data-backed instances.
    mFontpath = null;
    mTTCNo = ttcno;
    mRaf = new ByteArray(fontData);
    mDataLength = fontData.length;
    String tag = readTAG(mRaf);
    if (tag.equals("ttcf")) {
      mIsTTC = true;
      readTTC();
      if(ttcno<0 || ttcno>=mTTCInfo.mDirectoryCount) {
        Logger.log("Wrong ttcno! ("+ttcno+")."+
                   " Use 0 instead.", Logger.ERROR);
        ttcno = 0;
      }
      tableDirOff = mTTCInfo.mOffsets[ttcno];
    } else {
      mIsTTC = false;
      tableDirOff = 0;
    }
    readTableDir(tableDirOff);
  }

  // Called after initialize mRaf.  Other values are not needed to be
  // initialized.
  private void readTableDir(long tableDirOffset)
    throws IOException
  {
    // Directory layout: a 16.16 version, the table count, three search fields, then 16-byte
    // entries of tag, checksum, offset and length.
    mRaf.seek(tableDirOffset);
    mTableDir = new TTFTableDir();
    mTableDir.mVersion = readFIXED(mRaf);
    mTableDir.mNumTables = readUSHORT(mRaf);
    mTableDir.mSearchRange = readUSHORT(mRaf);
    mTableDir.mEntrySelector = readUSHORT(mRaf);
    mTableDir.mRangeShift = readUSHORT(mRaf);
    mTableDir.mEntries = new TTFTableDirEntry[mTableDir.mNumTables];
    for (int i=0; i<mTableDir.mNumTables; i++)
    {
      TTFTableDirEntry entry = new TTFTableDirEntry();

      entry.mTag = readTAG(mRaf);
      entry.mCheckSum = readULONG(mRaf);
      entry.mOffset = readULONG(mRaf);
      entry.mLength = readULONG(mRaf);

      mTableDir.mEntries[i] = entry;
      // A later entry with a repeated tag replaces the earlier one in the hash, while the array
      // keeps every entry in file order.
      mTableDir.mEntriesHash.put(entry.mTag, entry);
    }
  }

  /**
   * Return the table directory.
   * 
   */
  public TTFTableDir getTableDir() {
    return mTableDir;
  }
  
  /**
   * Return the table offset.
   * 
   * @param tableName Table name
   * @return Table offset
   */
  public long getTableOffset(String tableName) {
    TTFTableDirEntry entry
      = mTableDir.mEntriesHash.get(tableName);
    if (entry==null) {
      // A missing table gives 0 here and in the two getters below, the same as a real zero value.
      return 0;
    }
    return entry.mOffset;
  }

  /**
   * Return the table length.
   * 
   */
  public long getTableLen(String tableName) {
    TTFTableDirEntry entry
      = mTableDir.mEntriesHash.get(tableName);
    
    if (entry==null) {
      return 0;
    }
    return entry.mLength;
  }

  /**
   * Return the table checksum.
   * 
   */
  public long getTableCheckSum(String tableName) {
    TTFTableDirEntry entry
      = mTableDir.mEntriesHash.get(tableName);

    if (entry==null) {
      return 0;
    }
    return entry.mCheckSum;
  }

  /**
   * Return the table data.
   */
  public byte []getTable(String tableName)
    throws IOException
  {
    TTFTableDirEntry entry =
      mTableDir.mEntriesHash.get(tableName);

    if (entry==null) {
      // null when the tag is absent; readPCLT relies on this to detect a missing PCLT table.
      return null;
    }

    // Rejects entries pointing past the end of the data before allocating, so a corrupt length
    // cannot force a huge array.
    checkRange(entry.mOffset, entry.mLength);
    byte []data = new byte[(int)entry.mLength];
    mRaf.seek(entry.mOffset);
    mRaf.read(data);

    return data;
  }
  
  /**
   * Return the names of all tables.
   * 
   */
  public String[] getTableNames()
  {
    // Order follows the directory, including any repeated tags.
    String[] tableNames = new String[mTableDir.mNumTables];
    for(int i =0; i < mTableDir.mNumTables; i++)
    {
      tableNames[i] = mTableDir.mEntries[i].mTag;
    }
    return tableNames;
  }
  
  private void readTTC()
    throws IOException
  {
    mTTCInfo = new TTCInfo();

    // Collection header: tag (already consumed), version, count, then one 32-bit directory offset
    // per font.
    readULONG(mRaf); // version
    mTTCInfo.mDirectoryCount = readULONG(mRaf);
    // Checks that the offset list starting at byte 12 fits in the data before allocating, which
    // also keeps the count small enough for the int cast. A 1000-byte source claiming 300 fonts
    // needs 12 + 1200 bytes and throws.
    checkRange(3 * SIZEOF_ULONG, mTTCInfo.mDirectoryCount * SIZEOF_ULONG);
    mTTCInfo.mOffsets = new long[(int)mTTCInfo.mDirectoryCount];
    for (int i=0; i<(int)mTTCInfo.mDirectoryCount; i++) {
      mTTCInfo.mOffsets[i] = readULONG(mRaf);
    }
  }

  private void checkRange(long offset, long length)
    throws IOException
  {
    // Lengths above Integer.MAX_VALUE are rejected because callers cast them to int for array
    // sizes.
    if (offset < 0 || length < 0 || length > Integer.MAX_VALUE ||
        offset + length > mDataLength) {
      throw new IOException("Invalid font data: offset " + offset +
                            ", length " + length);
    }
  }

  /**
   * Return whether or not this font is TTC file.
   * 
   */
  public boolean isTTC() {
    return mIsTTC;
  }

  /**
   * Return the number of fonts in the TTC file.
   */ 
  public int getDirectoryCount() {
    if (mIsTTC) {
      // mTTCInfo exists only for collections.
      return (int)mTTCInfo.mDirectoryCount;
    }

    return 1;
  }

  private void readCmap()
    throws IOException
  {
    byte []cmapData = getTable("cmap");
    // If the font has no cmap table, getTable returns null and that is what TTFCmap receives.
    mCmap = new TTFCmap(cmapData);
  }

  /**
   * Return the character-map table.
   * 
   */
  public TTFCmap getCmap()
    throws IOException
  {
    // Parsed once, then cached.
    if (mCmap==null) {
      readCmap();
    }

    return mCmap;
  }

  /**
   * Conversion method for converting charcode to glyph index.
   * 
   * @see TTFCmap#charToIndex(int)
   */
  public int charToIndex(int charcode)
    throws IOException
  {
    if (mCmap==null) {
      readCmap();
    }

    return mCmap.charToIndex(charcode);
  }

  /**
   * Return the glyph data.
   * 
   */
  public byte []getGlyphData(int glyphIndex)
    throws IOException
  {
    // The glyf table offset plus the loca offset gives the absolute position; a glyph whose
    // consecutive loca entries are equal has no outline and yields null.
    long offset = getTableOffset("glyf")+getGlyphOffset(glyphIndex);
    long glyphLen = getGlyphLen(glyphIndex);
    if (glyphLen == 0) {
      return null;
    }
    checkRange(offset, glyphLen);
    int len = (int)glyphLen;
    byte []data = new byte[len];
    
    mRaf.seek(offset);
    mRaf.read(data);
    
    return data;
  }

  private void readHead()
    throws IOException
  {
    byte []data = getTable("head");
    mHead = new Head();
    // Fixed offsets in head: unitsPerEm at 18, bounding box at 36 to 43, macStyle at 44,
    // indexToLocFormat at 50.
    mHead.mUnitsPerEm = readUSHORT(data, 18);
    mHead.mXMin = readSHORT(data, 36);
    mHead.mYMin = readSHORT(data, 38);
    mHead.mXMax = readSHORT(data, 40);
    mHead.mYMax = readSHORT(data, 42);
    mHead.mMacStyle = readUSHORT(data, 44);

    mHead.mIndexToLocFormat = readSHORT(data, 50);
  }

  /**
   * Return the unitsPerEm value.
   * 
   */
  public int getUnitsPerEm()
    throws IOException
  {
    if (mHead==null) {
      readHead();
    }

    return mHead.mUnitsPerEm;
  }

  /**
   * Return the bounding box of this font.
   * 
   * @see BoundingBox
   */
  public BoundingBox getBoundingBox()
    throws IOException
  {
    if (mHead==null) {
      readHead();
    }

    // A new object per call, so callers may modify it without affecting the cached head values.
    BoundingBox bbox = new BoundingBox();
    bbox.mXMin = mHead.mXMin;
    bbox.mXMax = mHead.mXMax;
    bbox.mYMin = mHead.mYMin;
    bbox.mYMax = mHead.mYMax;

    return bbox;
  }

  /**
   * Return the IndexToLocFormat value.
   * 
   * @see #getGlyphOffset
   * @see #LOC_FORMAT_SHORT
   * @see #LOC_FORMAT_LONG
   */
  public int getIndexToLocFormat()
    throws IOException
  {
    if (mHead==null) {
      readHead();
    }

    return mHead.mIndexToLocFormat;
  }

  private void readHhea()
    throws IOException
  {
    byte []b = getTable("hhea");
    mHhea = new Hhea();
    // Fixed offsets in hhea: ascender 4, descender 6, lineGap 8, advanceWidthMax 10,
    // numberOfHMetrics 34.
    mHhea.mAscender = readSHORT(b, 4);
    mHhea.mDescender = readSHORT(b, 6);
    mHhea.mLineGap = readSHORT(b, 8);
    mHhea.mAdvanceWidthMax = readSHORT(b, 10);
    mHhea.mNumberOfHMetrics = readUSHORT(b, 34);

    /*
     * Customize for Albany AMT.
     * Modify ascender, descender, line gap.
     * This will modify the font height a little bit.
     */
    if (getFullName().startsWith("Albany")) {
      // Applies only when the full name starts with that prefix; the check makes readHhea also
      // load the name table, and a failed name read gives "" so no override happens.
      mHhea.mAscender = 2189;
      mHhea.mDescender = -555;
      mHhea.mLineGap = 0;
    }
  }

  /**
   * Return the Ascender value.
   * 
   */
  public int getAscender()
    throws IOException
  {
    if (mHhea==null) {
      readHhea();
    }

    return mHhea.mAscender;
  }

  /**
   * Return the Descender value.
   * 
   */
  public int getDescender()
    throws IOException
  {
    if (mHhea==null) {
      readHhea();
    }

    return mHhea.mDescender;
  }

  /**
   * Return the LineGap value.
   * 
   */
  public int getLineGap()
    throws IOException
  {
    if (mHhea==null) {
      readHhea();
    }

    return mHhea.mLineGap;
  }

  /**
   * Return the AdvanceWidthMax value.
   * 
   */
  public int getAdvanceWidthMax()
    throws IOException
  {
    if (mHhea==null) {
      readHhea();
    }

    return mHhea.mAdvanceWidthMax;
  }

  public int getNumberOfHMetrics()
    throws IOException
  {
    if (mHhea==null) {
      readHhea();
    }

    return mHhea.mNumberOfHMetrics;
  }

  private void readHmtx()
    throws IOException
  {
    // Needs maxp and hhea, which are loaded through their getters if not yet cached.
    byte []b = getTable("hmtx");
    int numGlyphs = getNumGlyphs();
    int numberOfHMetrics = getNumberOfHMetrics();

    mHmtx = new Hmtx();
    mHmtx.mAdvanceWidth = new int[numGlyphs];
    mHmtx.mLsb = new int[numGlyphs];
    int i;
    int pos=0;
    // The first numberOfHMetrics glyphs have 4-byte (advance, lsb) pairs; the rest have only a
    // 2-byte lsb and reuse the last advance. With numGlyphs 5 and numberOfHMetrics 3, glyphs 3 and
    // 4 take glyph 2's advance and read their lsb at bytes 12 and 14.
    for (i=0; i<numberOfHMetrics; i++) {
      mHmtx.mAdvanceWidth[i] = readUSHORT(b, pos);
      pos += SIZEOF_USHORT;
      mHmtx.mLsb[i] = readSHORT(b, pos);
      pos += SIZEOF_SHORT;
    }
    for (i=numberOfHMetrics; i<numGlyphs; i++) {
      mHmtx.mAdvanceWidth[i] = mHmtx.mAdvanceWidth[numberOfHMetrics-1];
      mHmtx.mLsb[i] = readSHORT(b, pos);
      pos += SIZEOF_SHORT;
    }
  }

  /**
   * Return the advance width value.
   * 
   */
  public int getAdvanceWidth(int glyphIndex)
    throws IOException
  {
    if (mHmtx==null) {
      readHmtx();
    }

    // An index outside 0..numGlyphs-1 throws ArrayIndexOutOfBoundsException.
    return mHmtx.mAdvanceWidth[glyphIndex];
  }

  /**
   * Return the left side bearing value.
   * 
   */
  public int getLSB(int glyphIndex)
    throws IOException
  {
    if (mHmtx==null) {
      readHmtx();
    }

    return mHmtx.mLsb[glyphIndex];
  }

  private void readLoca()
    throws IOException
  {
    mLoca = new Loca();
    mLoca.mData = getTable("loca");
  }

  /**
   * Return the offset for the glyph index.
   * 
   * This method can be called automatically when calling
   * {@link #getGlyphData}.
   * 
   * @see #getGlyphLen
   */
  public long getGlyphOffset(int glyphIndex)
    throws IOException
  {
    if (mLoca==null) {
      readLoca();
    }

    long offset;

    int indexToLocFormat = getIndexToLocFormat();
    if (indexToLocFormat == LOC_FORMAT_SHORT) {
      // Short format stores half the offset, so an entry of 0x0010 means byte 32 into glyf;
      // long-format entries are read as unsigned 32-bit values.
      offset = (long)readUSHORT(mLoca.mData, glyphIndex*SIZEOF_USHORT)
                * 2;
    } else {
      offset = readULONG(mLoca.mData, glyphIndex*SIZEOF_ULONG);
    }

    return offset;
  }

  /**
   * Return the length of the glyph data.
   * 
   */
  public long getGlyphLen(int glyphIndex)
    throws IOException
  {
    if (mLoca==null) {
      readLoca();
    }

    long offset = getGlyphOffset(glyphIndex);
    // The following loca entry marks the end, so each glyph's length is the gap to the next entry;
    // loca carries numGlyphs+1 entries for this.
    long nextOffset = getGlyphOffset(glyphIndex+1);

    return nextOffset - offset;
  }

  private void readMaxp()
    throws IOException
  {
    mMaxp = new Maxp();
    // numGlyphs sits 4 bytes into maxp, after the 16.16 version, and is read straight from the
    // stream.
    mRaf.seek(getTableOffset("maxp")+4);
    mMaxp.mNumGlyphs = readUSHORT(mRaf);
  }

  /**
   * Return the number of glyphs.
   * 
   */
  public int getNumGlyphs()
    throws IOException
  {
    if (mMaxp==null) {
      readMaxp();
    }

    return mMaxp.mNumGlyphs;
  }

  private String utf16beToString(byte []b) {
    StringBuffer buf = new StringBuffer();

    // Decodes big-endian 16-bit units and stops at the first zero unit; an odd trailing byte is
    // ignored and surrogate pairs pass through as two chars.
    int len = b.length/2;
    char c;
    for (int i=0; i<len; i++) {
      c = (char)readUSHORT(b, i*2);
      if (c == 0) {
        break;
      }
      buf.append(c);
    }

    return buf.toString();
  }

  private void readName()
    throws IOException
  {
    long nameOffset = getTableOffset("name");

    mName = new Name();

    mRaf.seek(nameOffset);

    // Header: format (skipped), record count, then the offset of string storage relative to the
    // table start.
    readUSHORT(mRaf);
    int numRecords = readUSHORT(mRaf);
    int startOffset = readUSHORT(mRaf);
    int platID;
    int specID;
    int langID;
    int nameID;
    int len;
    int offset;

    int familyOffset = -1;
    int familyLen = 0;
    int fullOffset = -1;
    int fullLen = 0;
    int symbolFamilyOffset = -1;
    int symbolFamilyLen = 0;
    int symbolFullOffset = -1;
    int symbolFullLen = 0;
    int versionOffset = -1;
    int versionLen = 0;

    // Each record is six 16-bit fields. Windows Unicode (3,1) and Windows Symbol (3,0) records
    // with nameID 1 (family) or 4 (full name), and the Macintosh Roman version (nameID 5), are
    // noted; strings are read after the loop so the record walk's stream position is not
    // disturbed.
    for (int i=0; i<numRecords; i++)
    {
      platID = readUSHORT(mRaf);
      specID = readUSHORT(mRaf);
      langID = readUSHORT(mRaf);
      nameID = readUSHORT(mRaf);
      len = readUSHORT(mRaf);
      offset = readUSHORT(mRaf);

      // check platID and specID
      if (platID == 3 && specID == 1 && nameID == 1) {
        // The first matching record is kept until one with langID 0x0409 appears, which then
        // replaces it; the last such record wins.
        if (familyOffset == -1 || langID == 0x0409) { // get en-US Font Family
          familyOffset = offset;
          familyLen = len;
        }
      } else if (platID == 3 && specID == 1 && nameID == 4) {
        if (fullOffset == -1 || langID == 0x0409) { // get en-US Full Name
          fullOffset = offset;
          fullLen = len;
        }
      } else if (platID == 3 && specID == 0 && nameID == 1) {
        if (symbolFamilyOffset == -1 || langID == 0x0409) { // get en-US Symbol
          symbolFamilyOffset = offset;
          symbolFamilyLen = len;
        }
      } else if (platID == 3 && specID == 0 && nameID == 4) {
        if (symbolFullOffset == -1 || langID == 0x0409) { // get en-US Symbol Full Name
          symbolFullOffset = offset;
          symbolFullLen = len;
        }
      } else if (platID == 1 && specID == 0 && langID == 0 && nameID == 5) {
        // Macintosh Version Info.
        versionOffset = offset;
        // A later matching Macintosh record overrides an earlier one.
        versionLen = len;
      }
    }

    // Font Version
    if (versionOffset >= 0) {
      // String positions are the name table offset plus the storage offset plus the record offset;
      // Macintosh Roman bytes are decoded one byte per char.
      mRaf.seek(nameOffset + startOffset + versionOffset);
      byte []b = new byte[versionLen];
      mRaf.read(b);
      mName.mVersion = new String(b, "ISO-8859-1");
    }

    // Font Family Name
    if (familyOffset >= 0) {
      // Unicode records are preferred over symbol ones, and "Unknown" is used when neither exists;
      // both kinds are UTF-16BE.
      mRaf.seek(nameOffset + startOffset + familyOffset);
      byte []b = new byte[familyLen];
      mRaf.read(b);
      mName.mFamilyName = utf16beToString(b);
    } else  if (symbolFamilyOffset >= 0 ) {
      mRaf.seek(nameOffset + startOffset + symbolFamilyOffset);
      byte [] b = new byte[symbolFamilyLen];
      mRaf.read(b);
      mName.mFamilyName =  utf16beToString(b);
    } else {
      // In rare case, there is no Font Family name.
      mName.mFamilyName =  "Unknown";
    }

    // Full Font Name
    if (fullOffset >= 0 ) {
      mRaf.seek(nameOffset + startOffset + fullOffset);
      byte [] b = new byte[fullLen];
      mRaf.read(b);
      mName.mFullName = utf16beToString(b);
    } else if (symbolFullOffset >= 0 ) {
      mRaf.seek(nameOffset + startOffset + symbolFullOffset);
      byte []b = new byte[symbolFullLen];
      mRaf.read(b);
      mName.mFullName = utf16beToString(b);
    } else {
      // In rare case, there is no Full name.
      mName.mFullName = "Unknown";
    }
  }

  /**
   * Return the font version string.
   * 
   */
  public String getVersionString()
    throws IOException
  {
    if (mName==null) {
      readName();
    }

    // null when no Macintosh version record exists.
    return mName.mVersion;
  }

  private void readPost()
    throws IOException
  {
    byte []b = getTable("post");
    mPost = new Post();
    // post fields: italicAngle as 16.16 at 4, underline position at 8, thickness at 10, and a
    // 32-bit isFixedPitch at 12, where any nonzero value means fixed pitch.
    mPost.mItalicAngle = readFIXED(b, 4);
    mPost.mUnderlinePosition = readSHORT(b, 8);
    mPost.mUnderlineThickness = readSHORT(b, 10);
    long isFixedPitch = readULONG(b, 12);
    if (isFixedPitch == 0) {
      mPost.mIsFixedPitch = false;
    } else {
      mPost.mIsFixedPitch = true;
    }
  }

  /**
   * Get glyph name from index.
   */
  public String getGlyphName(int idx) throws IOException {
    // Reads the post table again on each call rather than using the cached record.
    byte []b = getTable("post");
    if (b.length > 32) {
      // When idx is below the 16-bit count at byte 32, returns the 16-bit entry at 34 + idx*2 as a
      // decimal string (bytes 38 to 39 for idx 2); otherwise returns "char" plus the index, such
      // as "char7".
      int num = readUSHORT(b, 32);
      if (idx >= 0 && idx < num) {
        int offset = readUSHORT(b, 34+idx*2);
        return String.valueOf(offset);
      }
    }
    return new StringBuilder().append("char").append(idx).toString();
  }

  /**
   * Return the ItalicAngle value.
   * 
   */
  public float getItalicAngle()
    throws IOException
  {
    if (mPost==null) {
      readPost();
    }

    return mPost.mItalicAngle;
  }

  /**
   * Return the UnderlinePosition value.
   * 
   */
  public int getUnderlinePosition()
    throws IOException
  {
    if (mPost==null) {
      readPost();
    }

    return mPost.mUnderlinePosition;
  }

  /**
   * Return the UnderlineThickness value.
   * 
   */
  public int getUnderlineThickness()
    throws IOException
  {
    if (mPost==null) {
      readPost();
    }

    return mPost.mUnderlineThickness;
  }

  /**
   * Return whether or not this font is monospace(fixed pitch).
   */
  public boolean isFixedPitch()
    throws IOException
  {
    if (mPost==null) {
      readPost();
    }

    return mPost.mIsFixedPitch;
  }

  /**
   * Need to calculate CapHeight and XHeight.
   * 
   */
  private void readPCLT()
    throws IOException
  {
    mPCLT = new PCLT();

    // If the 'PCLT' table does not exist,
    // calculate XHeight/CapHeight from glyphs for 'x' and 'H'.

    byte []b = getTable("PCLT");
    if (b==null) {
      byte []data;
      /*
       * The values are scaled.  Do not need to scale here.
       */
      int index = charToIndex('H');
      // Glyph index 0 means the character is unmapped, so the font bounding box top is used
      // instead.
      if (index != 0) {
        data = getGlyphData(index);
        if (data==null) {
          BoundingBox bbox = getBoundingBox();
          mPCLT.mCapHeight = bbox.mYMax;
        } else {
          // A glyph record starts with contour count, xMin, yMin, xMax and yMax, so yMax sits at
          // byte 8; for 'H' it serves as the cap height, and an empty 'H' glyph falls back to the
          // bounding box.
          int yMax = readSHORT(data,8);
          mPCLT.mCapHeight = yMax;
        }
      } else {
        // 'H' is not found.  Use unreliable value
        BoundingBox bbox = getBoundingBox();
        mPCLT.mCapHeight = bbox.mYMax;
      }
      // 'x' not found leaves 0
      mPCLT.mXHeight = 0;
      index = charToIndex('x');
      if (index != 0) {
        data = getGlyphData(index);
        if (data != null) {
          int yMax = readSHORT(data,8);
          mPCLT.mXHeight = yMax;
        }
      }
    } else {
      // PCLT offsets: xHeight at 10 and capHeight at 16, both unsigned.
      mPCLT.mXHeight = readUSHORT(b, 10);
      mPCLT.mCapHeight = readUSHORT(b, 16);
    }
  }

  /**
   * Return the XHeight value.
   * 
   */
  public int getXHeight()
    throws IOException
  {
    if (mPCLT==null) {
      readPCLT();
    }

    return mPCLT.mXHeight;
  }

  /**
   * Return the CapHeight value.
   * 
   */
  public int getCapHeight()
    throws IOException
  {
    if (mPCLT==null) {
      readPCLT();
    }

    return mPCLT.mCapHeight;
  }


  public float getAscent(float fontSize)
  {
    float ascent = 0;

    try {
      // Font units to size: an ascender of 1638 with unitsPerEm 2048 at 12pt gives 1638/2048*12 ≈
      // 9.6.
      ascent = (float)getAscender() / getUnitsPerEm() * fontSize;
    } catch (IOException e) {
      Logger.log(e);
      ascent = 0;
    }

    return ascent;
  }

  public float getDescent(float fontSize)
  {
    float descent = 0;

    try {
      // The descender is negative in font units, so negating it gives a positive descent.
      descent = (float)(-getDescender()) / getUnitsPerEm() * fontSize;
    } catch (IOException e) {
      Logger.log(e);
      descent = 0;
    }

    return descent;
  }

  /**
   * Return the font family name.
   * 
   */
  public String getFamilyName()
  {
    if (mName==null) {
      try {
        readName();
      } catch (IOException e) {
        // Returns "" without caching, so the next call tries readName again.
        return "";
      }
    }

    return mName.mFamilyName;
  }

  /**
   * Return the font full name.
   * 
   */
  public String getFullName()
  {
    if (mName==null) {
      try {
        readName();
      } catch (IOException e) {
        return "";
      }
    }

    return mName.mFullName;
  }

  /**
   * Call {@link #getLineGap}.  Same as {@link #getLineGap}
   * 
   * @see #getLineGap
   */
  public float getLeading(float fontSize)
  {
    // Delegates entirely, so leading and line gap always agree.
    return getLineGap(fontSize);
  }

  /**
   * Lead (external line spacing) of given font size.
   * 
   */
  public float getLineGap(float fontSize)
  {
    try {
      int lineGap = getLineGap();
      // Negative gaps are clamped to 0 rather than shrinking the line height.
      if (lineGap < 0) {
        return 0;
      } else {
        return (float)lineGap / getUnitsPerEm() * fontSize;
      }
    } catch (IOException e) {
      Logger.log(e);
      return 0;
    }
  }

  /**
   * Sum of ascent, descent and leading of given font size.
   * 
   * @see #getLineGap
   */
  public float getLineHeight(float fontSize)
  {
    // Each term logs and contributes 0 on failure rather than throwing.
    return getAscent(fontSize) + getDescent(fontSize) + getLeading(fontSize);
  }


  public float getWidth(String s, float fontSize)
  {
    try {
      java.awt.Font awtFont = null;
      // Text with complex-script characters is measured by AWT layout at size 1000 and then
      // scaled, so shaping is counted; otherwise, or without an AWT font, advance widths are
      // summed per code point.
      if (ScriptUtil.hasComplexBlock(s) &&
          (awtFont = getAwtFont()) != null) {
        GlyphVector gv = awtFont.deriveFont(1000f)
          .layoutGlyphVector(new FontRenderContext(null, false, false),
                             s.toCharArray(), 0, s.length(), 0);
        return (float)gv.getLogicalBounds().getWidth()/1000f*fontSize;
      } else {
        int width = 0;
        for (int i=0; i<s.length(); i++) {
          // codePointAt joins surrogate pairs, and the extra increment skips the low surrogate, so
          // "a" followed by U+1F600 sums two glyphs over three chars.
          int ch = s.codePointAt(i);
          width += getAdvanceWidth(charToIndex(ch));
          if (Character.isSupplementaryCodePoint(ch)) {
            i++;
          }
        }
        // A sum of 3000 units with unitsPerEm 1000 at 10pt gives 30.
        return (float)width/getUnitsPerEm()*fontSize;
      }
    } catch (IOException e) {
      Logger.log(e);
      return 0;
    }
  }


  public float getWidth(int charcode, float fontSize)
  {
    try {
      // Unmapped code points map to glyph 0, so they get glyph 0's advance.
      int width = getAdvanceWidth(charToIndex(charcode));
      return (float)width/getUnitsPerEm()*fontSize;
    } catch (IOException e) {
      Logger.log(e);
      return 0;
    }
  }


  /**
   * getAdvanceWidthMax() scaled to the given font size.
   * 
   * @see #getAdvanceWidthMax
   */
  public float getMaxAdvance(float fontSize)
  {
    try {
      // Scales the widest advance from hhea the same way as the other metrics.
      return (float)getAdvanceWidthMax()/getUnitsPerEm()*fontSize;
    } catch (IOException e) {
      Logger.log(e);
      return 0;
    }
  }

  public int getFontType()
  {
    return 1;
  }


  public float getUnderlineOffset(float fontSize)
  {
    try {
      // Negated so that a position below the baseline, stored as negative, becomes a positive
      // offset.
      return (float)(-getUnderlinePosition())/getUnitsPerEm()*fontSize;
    } catch (IOException e) {
      Logger.log(e);
      return 0;
    }
  }


  public float getUnderlineThickness(float fontSize)
  {
    try {
      return (float)getUnderlineThickness()/getUnitsPerEm() * fontSize;
    } catch (IOException e) {
      Logger.log(e);
      return 0;
    }
  }


  public boolean glyphExists(int charcode)
  {
    // cannot throw exception by definition
    try {
      int glyphID = charToIndex(charcode);
      // Glyph 0 is the missing-glyph index, so a mapping to it counts as absent.
      if (glyphID == 0) {
        return false;
      } else {
        return  true;
      }
    } catch (IOException e) {
      return false;
    }
  }

  public void close()
    throws IOException
  {
    if (mRaf != null) {
      mRaf.close();
      // Setting null makes a second close do nothing.
      mRaf = null;
    }
  }

  protected void finalize()
    throws Throwable
  {
    // Close anyway.
    try {
      // Because close checks for null, finalization after an explicit close does nothing more.
      close();
    } finally {
      super.finalize();
    }
  }

  public boolean isItalicFont() {
    return hasMacStyle(0x02);
  }

  public boolean isBoldFont() {
    return hasMacStyle(0x01);
  }

  // Whether the head table's macStyle has the bit; false when the head table cannot be read.
  private boolean hasMacStyle(int bit) {
    if (mHead==null) {
      try {
        readHead();
      } catch (IOException e) {
        Logger.log(e);
        return false;
      }
    }
    // Reads head on first use; the bit test passes for any set bit within the mask.
    return (mHead.mMacStyle & bit) > 0;
  }

  public java.awt.Font getAwtFont() {
    if (mAwtFont != null) {
      return mAwtFont;
    }
    // Only file-backed fonts get an AWT font, and in a collection only index 0, since createFont
    // is given the whole file without a member choice. A failure is logged and the field stays
    // null, so the next call tries again.
    if (mFontpath != null &&
        (!mIsTTC || mTTCNo == 0)) {
      try {
        mAwtFont =
          java.awt.Font.createFont(java.awt.Font.TRUETYPE_FONT,
                                   new File(mFontpath));
      } catch (Exception e) {
        Logger.log(e);
      }
    }
    return mAwtFont;
  }
}

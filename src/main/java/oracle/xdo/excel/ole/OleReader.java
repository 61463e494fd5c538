package oracle.xdo.excel.ole;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Vector;

import oracle.xdo.common.io.LE;

/**
 * Reads an OLE2 compound file (.xls): its directory entries and their streams, followed through
 * the FAT (or, for a stream below the mini-stream cutoff, the mini FAT).
 */
public class OleReader
{
  /**
   * Sector numbers that end a chain. readChain stops at any negative number, not only these two.
   */
  private static final int ENDOFCHAIN = -2;
  private static final int FREESECT = -1;

  private RandomAccessFile mRaf;
  private int mSectorSize;
  private int mMiniSectorSize;
  private long mMiniCutoff;
  private int mFirstMiniFatSector;
  private int[] mFat;
  private Vector mElements = new Vector();
  private byte[] mMiniStream;
  private byte[] mMiniFat;

  public OleReader()
  {
  }

  public void open(String path) throws IOException
  {
    mRaf = new RandomAccessFile(path, "r");
    // The compound-file header is one 512-byte block; the two words checked after it are the file
    // signature.
    byte[] header = new byte[512];
    if (mRaf.read(header) != 512 ||
        LE.readInt32(header, 0) != 0xE011CFD0 || LE.readInt32(header, 4) != 0xE11AB1A1)
    {
      // The file is closed before throwing, so a failed open does not keep it open.
      close();
      throw new IOException("not an OLE2 compound file: " + path);
    }
    // The header stores sizes as powers of two: a shift of 9 gives 512-byte sectors and a shift of
    // 6 gives 64-byte mini sectors.
    mSectorSize = 1 << LE.readUInt16(header, 0x1E);
    mMiniSectorSize = 1 << LE.readUInt16(header, 0x20);
    int fatSectors = LE.readInt32(header, 0x2C);
    int firstDirSector = LE.readInt32(header, 0x30);
    mMiniCutoff = LE.readUInt32(header, 0x38);
    mFirstMiniFatSector = LE.readInt32(header, 0x3C);
    int difatSector = LE.readInt32(header, 0x44);

    // the FAT sectors: 109 in the header, the rest in the DIFAT chain
    int[] fatList = new int[fatSectors];
    int k = 0;
    // The header holds at most 109 FAT sector numbers from 0x4C: 0x4C + 109 * 4 = 512, the end of
    // the header.
    for (int i = 0; i < 109 && k < fatSectors; i++)
      fatList[k++] = LE.readInt32(header, 0x4C + 4 * i);
    byte[] sector = new byte[mSectorSize];
    // A negative DIFAT link ends the loop even when fewer than fatSectors numbers have been
    // collected.
    while (k < fatSectors && difatSector >= 0)
    {
      readSector(difatSector, sector);
      // The last 4 bytes of a DIFAT sector link to the next one, so each sector holds mSectorSize
      // / 4 - 1 numbers, e.g. 127 for 512-byte sectors.
      for (int i = 0; i < mSectorSize / 4 - 1 && k < fatSectors; i++)
        fatList[k++] = LE.readInt32(sector, 4 * i);
      difatSector = LE.readInt32(sector, mSectorSize - 4);
    }
    // Each FAT sector holds mSectorSize / 4 entries, e.g. 128 for 512-byte sectors.
    mFat = new int[fatSectors * mSectorSize / 4];
    for (int i = 0; i < fatSectors; i++)
    {
      readSector(fatList[i], sector);
      for (int j = 0; j < mSectorSize / 4; j++)
        mFat[i * mSectorSize / 4 + j] = LE.readInt32(sector, 4 * j);
    }

    // The directory is read as a whole chain, in 128-byte entries; an incomplete entry at the end
    // is skipped.
    byte[] dir = readChain(firstDirSector, -1);
    for (int off = 0, no = 0; off + 128 <= dir.length; off += 128, no++)
      mElements.addElement(new Element(no, dir, off));
  }

  /** Every directory entry, in directory order (the root first). */
  public Vector getElements()
  {
    return mElements;
  }

  /** The bytes of the workbook stream. */
  public byte[] getWorkbook() throws IOException
  {
    for (int i = 0; i < mElements.size(); i++)
    {
      Element e = (Element)mElements.elementAt(i);
      if (e.isWorkbook())
        return getStream(e);
    }
    throw new IOException("no Workbook stream");
  }

  /** The bytes of the stream of element e. */
  public byte[] getStream(Element e) throws IOException
  {
    long size = e.getSize();
    // The root entry's stream is the mini stream itself, so it is always read from regular
    // sectors, as are streams of at least mMiniCutoff bytes.
    if (e.getType() == Element.TYPE_ROOT || size >= mMiniCutoff)
      return readChain(e.getStart(), size);
    // a small stream lives in the mini stream (the root entry's data)
    if (mMiniStream == null)
    {
      // The mini stream and mini FAT are read once, on the first small stream, and kept.
      Element root = (Element)mElements.elementAt(0);
      mMiniStream = readChain(root.getStart(), root.getSize());
      mMiniFat = readChain(mFirstMiniFatSector, -1);
    }
    byte[] out = new byte[(int)size];
    int pos = 0;
    // The walk also stops once size bytes are copied, so a chain longer than the stream does no
    // harm.
    for (int s = e.getStart(); s != ENDOFCHAIN && s != FREESECT && pos < size;
         s = LE.readInt32(mMiniFat, 4 * s))
    {
      int n = (int)Math.min(mMiniSectorSize, size - pos);
      // Mini sector s starts at s * mMiniSectorSize, e.g. sector 3 of 64 bytes starts at 192.
      System.arraycopy(mMiniStream, s * mMiniSectorSize, out, pos, n);
      pos += n;
    }
    return out;
  }

  public void close() throws IOException
  {
    // mRaf is set to null below, so a second close does nothing.
    if (mRaf != null)
      mRaf.close();
    mRaf = null;
  }

  private void readSector(int no, byte[] buf) throws IOException
  {
    // Sector 0 follows the 512-byte header, so sector no starts at (no + 1) * mSectorSize. The
    // long cast keeps the product from overflowing int.
    mRaf.seek((long)(no + 1) * mSectorSize);
    mRaf.readFully(buf);
  }

  /** The bytes of a sector chain, cut to size (the whole chain when size is negative). */
  private byte[] readChain(int start, long size) throws IOException
  {
    int count = 0;
    // The count is capped just past mFat.length, so a chain that loops back on itself still ends.
    for (int s = start; s >= 0 && count <= mFat.length; s = mFat[s])
      count++;
    byte[] all = new byte[count * mSectorSize];
    byte[] sector = new byte[mSectorSize];
    int i = 0;
    for (int s = start; s >= 0 && i < count; s = mFat[s], i++)
    {
      readSector(s, sector);
      System.arraycopy(sector, 0, all, i * mSectorSize, mSectorSize);
    }
    // A negative size, or a size of at least the chain's length, returns every sector read.
    if (size < 0 || size >= all.length)
      return all;
    byte[] cut = new byte[(int)size];
    System.arraycopy(all, 0, cut, 0, (int)size);
    return cut;
  }
}

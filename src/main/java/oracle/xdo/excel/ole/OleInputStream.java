package oracle.xdo.excel.ole;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import oracle.xdo.common.io.LE;

/**
 * Reads the workbook stream ("Workbook", or "Book" in older files) of an OLE2 compound file
 * (.xls): the stream's sectors are followed through the FAT (or, for a stream below the
 * mini-stream cutoff, the mini FAT) and read in order.
 */
public class OleInputStream
{
  private static final int ENDOFCHAIN = -2;
  private static final int FREESECT = -1;

  private byte[] mStream;
  private int mPos;

  public OleInputStream(String path) throws IOException
  {
    this(new File(path));
  }

  public OleInputStream(File file) throws IOException
  {
    RandomAccessFile raf = new RandomAccessFile(file, "r");
    try
    {
      mStream = readWorkbook(raf);
    }
    finally
    {
      raf.close();
    }
  }

  public long getStreamSize()
  {
    return mStream.length;
  }

  /** The offset in the stream of the next byte to read. */
  public long getFilePointer()
  {
    return mPos;
  }

  /**
   * Reads up to data.length bytes; returns how many were read (fewer at the end of the stream).
   */
  public int readFully(byte[] data)
  {
    int n = Math.min(data.length, mStream.length - mPos);
    System.arraycopy(mStream, mPos, data, 0, n);
    mPos += n;
    return n;
  }

  private static byte[] readWorkbook(RandomAccessFile raf) throws IOException
  {
    byte[] header = new byte[512];
    raf.seek(0);
    raf.readFully(header);
    if (LE.readInt32(header, 0) != 0xE011CFD0 || LE.readInt32(header, 4) != 0xE11AB1A1)
      throw new IOException("not an OLE2 compound file");
    int sectorSize = 1 << LE.readUInt16(header, 0x1E);
    int miniSectorSize = 1 << LE.readUInt16(header, 0x20);
    int fatSectors = LE.readInt32(header, 0x2C);
    int firstDirSector = LE.readInt32(header, 0x30);
    long miniCutoff = LE.readUInt32(header, 0x38);
    int firstMiniFatSector = LE.readInt32(header, 0x3C);
    int difatSector = LE.readInt32(header, 0x44);

    // the FAT sectors: 109 in the header, the rest in the DIFAT chain
    int[] fatList = new int[fatSectors];
    int k = 0;
    for (int i = 0; i < 109 && k < fatSectors; i++)
      fatList[k++] = LE.readInt32(header, 0x4C + 4 * i);
    byte[] sector = new byte[sectorSize];
    while (k < fatSectors && difatSector >= 0)
    {
      readSector(raf, difatSector, sectorSize, sector);
      for (int i = 0; i < sectorSize / 4 - 1 && k < fatSectors; i++)
        fatList[k++] = LE.readInt32(sector, 4 * i);
      difatSector = LE.readInt32(sector, sectorSize - 4);
    }
    int[] fat = new int[fatSectors * sectorSize / 4];
    for (int i = 0; i < fatSectors; i++)
    {
      readSector(raf, fatList[i], sectorSize, sector);
      for (int j = 0; j < sectorSize / 4; j++)
        fat[i * sectorSize / 4 + j] = LE.readInt32(sector, 4 * j);
    }

    byte[] dir = readChain(raf, fat, firstDirSector, sectorSize, -1);
    int rootStart = LE.readInt32(dir, 0x74);
    long rootSize = LE.readUInt32(dir, 0x78);
    for (int off = 0; off + 128 <= dir.length; off += 128)
    {
      int type = LE.readUInt8(dir, off + 0x42);
      int nameLen = LE.readUInt16(dir, off + 0x40);
      if (type != 2 || nameLen < 2)
        continue;
      String name = LE.UTF16LEToString(dir, off, nameLen / 2 - 1);
      if (!name.equals("Workbook") && !name.equals("Book"))
        continue;
      int start = LE.readInt32(dir, off + 0x74);
      long size = LE.readUInt32(dir, off + 0x78);
      if (size >= miniCutoff)
        return readChain(raf, fat, start, sectorSize, size);
      // a small stream lives in the mini stream (the root entry's data)
      byte[] mini = readChain(raf, fat, rootStart, sectorSize, rootSize);
      byte[] miniFatBytes = readChain(raf, fat, firstMiniFatSector, sectorSize, -1);
      byte[] out = new byte[(int)size];
      int pos = 0;
      for (int s = start; s != ENDOFCHAIN && s != FREESECT && pos < size;
           s = LE.readInt32(miniFatBytes, 4 * s))
      {
        int n = (int)Math.min(miniSectorSize, size - pos);
        System.arraycopy(mini, s * miniSectorSize, out, pos, n);
        pos += n;
      }
      return out;
    }
    throw new IOException("no Workbook stream");
  }

  private static void readSector(RandomAccessFile raf, int no, int sectorSize, byte[] buf)
    throws IOException
  {
    raf.seek((long)(no + 1) * sectorSize);
    raf.readFully(buf);
  }

  /** The bytes of a sector chain, cut to size (the whole chain when size is negative). */
  private static byte[] readChain(RandomAccessFile raf, int[] fat, int start, int sectorSize,
                                  long size) throws IOException
  {
    int count = 0;
    for (int s = start; s >= 0 && count <= fat.length; s = fat[s])
      count++;
    byte[] all = new byte[count * sectorSize];
    byte[] sector = new byte[sectorSize];
    int i = 0;
    for (int s = start; s >= 0 && i < count; s = fat[s], i++)
    {
      readSector(raf, s, sectorSize, sector);
      System.arraycopy(sector, 0, all, i * sectorSize, sectorSize);
    }
    if (size < 0 || size >= all.length)
      return all;
    byte[] cut = new byte[(int)size];
    System.arraycopy(all, 0, cut, 0, (int)size);
    return cut;
  }
}

/*
 * Reads and writes big-endian integers at byte offsets, high byte first. The file readers pull
 * whole bytes with readFully, so a short file throws instead of yielding a partial value.
 */
package oracle.xdo.common.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Big-endian reads and writes of integers on byte arrays and random access files (TrueType
 * tables, disk-backed string and column stores).
 */
public class BE {

  public static int readInt8(byte[] b, int off) {
    return b[off];
  }

  public static int readUInt8(byte[] b, int off) {
    return b[off] & 0xff;
  }

  /**
   * The cast to short sign-extends, so bytes ff fe give -2, while readUInt16 gives 65534 for the
   * same bytes.
   */
  public static int readInt16(byte[] b, int off) {
    return (short) ((b[off] & 0xff) << 8 | (b[off + 1] & 0xff));
  }

  public static int readUInt16(byte[] b, int off) {
    return (b[off] & 0xff) << 8 | (b[off + 1] & 0xff);
  }

  public static int readInt32(byte[] b, int off) {
    return (b[off] & 0xff) << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8
           | (b[off + 3] & 0xff);
  }

  public static long readInt64(byte[] b, int off) {
    // The low word is masked to unsigned so that its sign bit does not fill the high 32 bits.
    return ((long) readInt32(b, off)) << 32 | (readInt32(b, off + 4) & 0xffffffffL);
  }

  public static int readInt8(RandomAccessFile raf) throws IOException {
    byte[] b = new byte[1];
    raf.readFully(b);
    return b[0];
  }

  public static int readInt32(RandomAccessFile raf) throws IOException {
    byte[] b = new byte[4];
    raf.readFully(b);
    return readInt32(b, 0);
  }

  public static void writeInt32(int val, byte[] b, int off) {
    b[off] = (byte) (val >> 24);
    b[off + 1] = (byte) (val >> 16);
    b[off + 2] = (byte) (val >> 8);
    b[off + 3] = (byte) val;
  }

  /**
   * The high 32 bits go first, then the low 32, eight bytes in all.
   */
  public static void writeInt64(long val, byte[] b, int off) {
    writeInt32((int) (val >> 32), b, off);
    writeInt32((int) val, b, off + 4);
  }
}

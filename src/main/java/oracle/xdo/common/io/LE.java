package oracle.xdo.common.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Little-endian reads and writes of integers and IEEE doubles, on byte arrays and on random
 * access files (compound files, BIFF records, OOXML encryption headers).
 */
public class LE {

  public static int readInt8(byte[] b, int off) {
    // Sign-extended: byte 0x80 gives -128; readUInt8 gives 128.
    return b[off];
  }

  public static int readUInt8(byte[] b, int off) {
    return b[off] & 0xff;
  }

  public static int readInt16(byte[] b, int off) {
    // The cast to short sign-extends: bytes FF FF give -1, where readUInt16 gives 65535.
    return (short) ((b[off] & 0xff) | (b[off + 1] & 0xff) << 8);
  }

  public static int readUInt16(byte[] b, int off) {
    return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8;
  }

  public static int readInt32(byte[] b, int off) {
    return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16
           | (b[off + 3] & 0xff) << 24;
  }

  public static long readUInt32(byte[] b, int off) {
    // Masked to 32 bits: bytes FF FF FF FF give 4294967295, not -1.
    return readInt32(b, off) & 0xffffffffL;
  }

  public static long readInt64(byte[] b, int off) {
    // The low word must be read unsigned. Otherwise a set top bit would fill the high 32 bits with
    // ones before the OR.
    return readUInt32(b, off) | ((long) readInt32(b, off + 4)) << 32;
  }

  public static double readIEEEDouble(byte[] b, int off) {
    return Double.longBitsToDouble(readInt64(b, off));
  }

  public static int readInt16(RandomAccessFile raf) throws IOException {
    byte[] b = new byte[2];
    // readFully throws EOFException when fewer than 2 bytes remain.
    raf.readFully(b);
    return readInt16(b, 0);
  }

  public static long readUInt32(RandomAccessFile raf) throws IOException {
    byte[] b = new byte[4];
    raf.readFully(b);
    return readUInt32(b, 0);
  }

  public static void writeInt8(int val, byte[] b, int off) {
    b[off] = (byte) val;
  }

  public static void writeInt16(int val, byte[] b, int off) {
    b[off] = (byte) val;
    b[off + 1] = (byte) (val >> 8);
  }

  public static void writeUInt16(int val, byte[] b, int off) {
    writeInt16(val, b, off);
  }

  public static void writeInt32(int val, byte[] b, int off) {
    b[off] = (byte) val;
    b[off + 1] = (byte) (val >> 8);
    b[off + 2] = (byte) (val >> 16);
    b[off + 3] = (byte) (val >> 24);
  }

  public static void writeUInt32(long val, byte[] b, int off) {
    // Only the low 32 bits are written, so larger values are truncated.
    writeInt32((int) val, b, off);
  }

  public static void writeInt64(long val, byte[] b, int off) {
    writeInt32((int) val, b, off);
    writeInt32((int) (val >> 32), b, off + 4);
  }

  public static void writeIEEEDouble(double val, byte[] b, int off) {
    writeInt64(Double.doubleToLongBits(val), b, off);
  }

  public static void writeInt32(int val, RandomAccessFile raf) throws IOException {
    byte[] b = new byte[4];
    writeInt32(val, b, 0);
    raf.write(b);
  }

  /**
   * Fills the whole array with the low byte of val.
   */
  public static void memset(int val, byte[] b) {
    // to is inclusive, hence length - 1. An empty array gives to = -1 and nothing is written.
    memset(val, b, 0, b.length - 1);
  }

  /**
   * Fills b[from] to b[to], both included, with the low byte of val.
   */
  public static void memset(int val, byte[] b, int from, int to) {
    for (int i = from; i <= to; i++)
      b[i] = (byte) val;
  }

  /**
   * The UTF-16LE text from off to the end of the array.
   */
  public static String UTF16LEToString(byte[] b, int off) {
    // An odd trailing byte is ignored: 7 bytes from off 0 give 3 characters.
    return UTF16LEToString(b, off, (b.length - off) / 2);
  }

  /**
   * nChars UTF-16LE code units starting at off.
   */
  public static String UTF16LEToString(byte[] b, int off, int nChars) {
    char[] c = new char[nChars];
    for (int i = 0; i < nChars; i++)
      c[i] = (char) readUInt16(b, off + i * 2);
    return new String(c);
  }
}

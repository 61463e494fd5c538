/*
 * Tests the LE and BE byte-order helpers, directly and through a compound file. CFBWriter writes a
 * root entry and one 5000-byte stream. The 512-byte header is read back raw and checked with LE,
 * and CFBDump's text output shows the header fields, the directory entry and the stream's sector
 * chain.
 */
package oracle.xdo.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

import oracle.xdo.common.ooxml.cfb.CFBWriter;
import oracle.xdo.common.ooxml.cfb.Entry;
import oracle.xdo.common.ooxml.cfb.util.CFBDump;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ByteOrderTest {

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /**
   * A compound file written by CFBWriter carries its header fields little-endian, and CFBDump
   * reads them and the directory back.
   */
  @Test
  public void compoundFileHeaderAndDirectoryAreLittleEndian() throws Exception {
    File out = mTmp.newFile("t.cfb");
    CFBWriter cfb = new CFBWriter(out);
    Entry root = new Entry("Root Entry");
    root.mObjectType = Entry.TYPE_ROOT;
    // Child 1 is the "Big" entry, the second one added.
    root.mChildID = 1;
    cfb.addEntry(root);
    byte[] big = new byte[5000];
    // addStream returns the first sector of the stream's chain, which the directory entry must
    // record.
    int sec = cfb.addStream(big);
    Entry e = new Entry("Big");
    e.mObjectType = Entry.TYPE_STREAM;
    e.mStartingSector = sec;
    e.mStreamSize = big.length;
    cfb.addEntry(e);
    cfb.close();

    RandomAccessFile raf = new RandomAccessFile(out, "r");
    byte[] header = new byte[512];
    raf.readFully(header);
    raf.close();
    // Offset 28 holds the byte order mark.
    assertEquals(0xfe, header[28] & 0xff);   // byte order mark FFFE, low byte first
    assertEquals(0xff, header[29] & 0xff);
    // Sector shift 9 means 512-byte sectors.
    assertEquals(9, header[30]);             // sector shift 9
    assertEquals(0, header[31]);
    // Offset 68 holds the first DIFAT sector; -2, or 0xFFFFFFFE unsigned, marks the end of a
    // chain.
    assertEquals(-2, LE.readInt32(header, 68)); // no DIFAT sector: end of chain
    assertEquals(0xfffffffeL, LE.readUInt32(header, 68));

    StringWriter text = new StringWriter();
    CFBDump dump = new CFBDump(out);
    dump.setOutput(new PrintWriter(text));
    dump.dump();
    String s = text.toString();
    assertTrue(s, s.contains("byte order=FFFE"));
    assertTrue(s, s.contains("sector shift=0009"));
    assertTrue(s, s.contains("[Big]"));
    assertTrue(s, s.contains("stream size=5000"));
    // 5000 / 512 rounds up to 10 sectors. Sector n starts at file offset (n + 1) × 512, so sector
    // 1 is at 0x400, sector 2 at 0x600 and sector 0xA at 11 × 512 = 0x1600.
    assertTrue(s, s.contains("0x1(0x400)->0x2(0x600)->"));  // the FAT chain of 10 sectors
    assertTrue(s, s.contains("->0xA(0x1600)"));
  }

  @Test
  public void signedAndUnsignedValuesBothWays() {
    byte[] b = new byte[16];
    // -2 as 16 bits is written fe ff, low byte first.
    LE.writeInt16(-2, b, 0);
    assertEquals(-2, LE.readInt16(b, 0));
    assertEquals(0xfffe, LE.readUInt16(b, 0));
    LE.writeInt64(0x0102030405060708L, b, 2);
    // Little-endian puts the lowest byte, 08, first at offset 2.
    assertEquals(0x08, b[2]);
    assertEquals(0x0102030405060708L, LE.readInt64(b, 2));
    LE.writeIEEEDouble(-1.5, b, 8);
    assertEquals(-1.5, LE.readIEEEDouble(b, 8), 0);
    LE.memset(0x41, b, 1, 3);
    // memset has set bytes 1 to 3 to 0x41, so bytes 2 and 3 read as UTF-16LE give U+4141.
    assertEquals("\u4141", LE.UTF16LEToString(b, 2, 1));
    // Byte 0 is still the low byte of the earlier writeInt16.
    assertEquals((byte) 0xfe, b[0]);        // bytes outside 1..3 are kept
    // Byte 4 is still the third byte of the int64 written at offset 2.
    assertEquals(0x06, b[4]);

    // Big-endian writes -2 as ff ff ff fe, highest byte first.
    BE.writeInt32(-2, b, 0);
    assertEquals(0xff, BE.readUInt8(b, 0));
    assertEquals(0xfe, b[3] & 0xff);
    // Bytes 2 and 3 are ff fe, which read as -2 signed or 0xfffe unsigned.
    assertEquals(-2, BE.readInt16(b, 2));
    assertEquals(0xfffe, BE.readUInt16(b, 2));
    BE.writeInt64(0x0102030405060708L, b, 8);
    assertEquals(0x01, BE.readInt8(b, 8));
    assertEquals(0x0102030405060708L, BE.readInt64(b, 8));
  }
}

/*
 * Builds a small BIFF8 workbook stream by hand, stores it as the "Workbook" stream of a compound
 * file, and checks the text that BIFF8Dump prints for it. The record helper frames each payload,
 * workbookStream lays four records end to end and pads with zeros to the requested size, xls
 * writes the compound file into the rule's folder, and dump runs the dumper and captures its
 * output. The same content is dumped at two sizes, 4096 and 200 bytes; the second test's name says
 * the small one is read from the mini stream.
 */
package oracle.xdo.excel.util.dump;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.ooxml.cfb.CFBWriter;
import oracle.xdo.common.ooxml.cfb.Entry;
import oracle.xdo.excel.ole.OleInputStream;

public class BIFF8DumpTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A record is a 4-byte header followed by the payload; the header holds the type and then the
   * payload length, each as a little-endian 16-bit value. For example, the EOF record (type 0x0A,
   * empty payload) comes out as the four bytes 0A 00 00 00.
   */
  private static byte[] record(int type, byte[] data) {
    byte[] r = new byte[4 + data.length];
    LE.writeInt16(type, r, 0);
    LE.writeInt16(data.length, r, 2);
    System.arraycopy(data, 0, r, 4, data.length);
    return r;
  }

  /** BOF, a cell XF (centred, wrapped, thin top border), FORMULA =3+4 at B3, EOF. */
  private static byte[] workbookStream(int size) {
    byte[] bof = new byte[16];
    LE.writeInt16(0x600, bof, 0);
    LE.writeInt16(0x5, bof, 2);
    byte[] xf = new byte[20];
    LE.writeInt16(0x0001, xf, 4);                 // locked cell XF
    xf[6] = (byte)(0x02 | 0x08 | 0x20);           // centred, wrapped, vertically centred
    LE.writeInt32(0x00000100, xf, 10);            // thin top border
    // The formula payload is 22 bytes of fixed fields followed by the 7-byte token array. Offsets
    // 0 and 2 hold zero-based row 2 and column 1, which is B3. Offset 6 holds the cached result 7
    // as an IEEE double, and offset 20 holds the token array's length, 7.
    byte[] f = new byte[22 + 7];
    LE.writeInt16(2, f, 0);
    LE.writeInt16(1, f, 2);
    LE.writeIEEEDouble(7, f, 6);
    LE.writeInt16(7, f, 20);
    // The first two 3-byte groups push 3 and 4, and the final byte adds them. The tests expect the
    // dump to print the tokens exactly in these groups.
    byte[] rgce = {0x1E, 3, 0, 0x1E, 4, 0, 0x03};
    System.arraycopy(rgce, 0, f, 22, 7);
    byte[][] recs = {record(0x809, bof), record(0xE0, xf), record(0x06, f), record(0x0A, new byte[0])};
    // The records take 20 + 24 + 33 + 4 = 81 bytes, and the rest of the array up to size stays
    // zero. A size below 81 would make arraycopy throw.
    byte[] s = new byte[size];
    int pos = 0;
    for (byte[] r : recs) {
      System.arraycopy(r, 0, s, pos, r.length);
      pos += r.length;
    }
    return s;
  }

  private File xls(int size) throws Exception {
    File file = tmp.newFile();
    CFBWriter cfb = new CFBWriter(file);
    Entry root = new Entry("Root Entry");
    root.mObjectType = Entry.TYPE_ROOT;
    // Child ID 1 is the second directory entry, which is the Workbook entry added below.
    root.mChildID = 1;
    cfb.addEntry(root);
    byte[] data = workbookStream(size);
    Entry wb = new Entry("Workbook");
    wb.mObjectType = Entry.TYPE_STREAM;
    // The recorded stream size is the whole padded length, and the dump reports it as BIFFSize.
    wb.mStartingSector = cfb.addStream(data);
    wb.mStreamSize = data.length;
    cfb.addEntry(wb);
    cfb.close();
    return file;
  }

  private String dump(File file) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintWriter pw = new PrintWriter(out);
    new BIFF8Dump(new OleInputStream(file), pw).dump();
    // PrintWriter buffers what it writes, so without this flush the byte stream could still be
    // empty when it is read.
    pw.flush();
    return out.toString();
  }

  @Test
  public void dumpsRecordsOfTheWorkbookStream() throws Exception {
    String s = dump(xls(4096));
    // 4096 is 0x1000.
    assertTrue(s, s.contains("BIFFSize=0x1000"));
    // Byte 6 of the XF gives these values: 0x02 in the low bits is alignment 2, 0x08 is the wrap
    // flag, and 0x20 shifted right by 4 is vertical alignment 2.
    assertTrue(s, s.contains("HorizontalAlignment=2 WrapText=true VerticalAlignment=2"));
    assertTrue(s, s.contains("Top    border style=1"));
    // the formula split into its tokens
    assertTrue(s, s.contains("1E0300 1E0400 03"));
    assertTrue(s, s.contains("EOF"));
  }

  @Test
  public void readsASmallStreamFromTheMiniStream() throws Exception {
    String s = dump(xls(200));
    // 200 is 0xC8. The formula tokens must come out the same as they do in the large stream.
    assertTrue(s, s.contains("BIFFSize=0xC8"));
    assertTrue(s, s.contains("1E0300 1E0400 03"));
  }
}

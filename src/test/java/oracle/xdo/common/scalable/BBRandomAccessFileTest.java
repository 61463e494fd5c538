package oracle.xdo.common.scalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

import oracle.xdo.common.xml.table.util.DataIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BBRandomAccessFileTest {

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /**
   * Strings stored by DataIO through a 16-byte window (values straddle its edges) read back after
   * a seek, also through RandomAccessFile, and an overwrite in the middle stays in place.
   */
  @Test
  public void dataIOStringsAcrossWindowEdges() throws Exception {
    File f = mTmp.newFile();
    BBRandomAccessFile bb = new BBRandomAccessFile(f, "rw", 16);
    // One leading byte puts every later value at an odd offset, so string boundaries do not line
    // up with the 16-byte window.
    bb.write(new byte[] { 9 }, 0, 1);         // odd offset
    String[] strs = { "abc", "", null, "\u0645\u0631\u062d\u0628\u0627", "0123456789abcdefghij" };
    for (String s : strs)
      DataIO.writeStr(bb, s);
    long end = bb.getFilePointer();
    // The length must equal the pointer right after writing, so bytes still held in the window
    // count toward the file length.
    assertEquals(end, bb.length());

    StringBuilder sb = new StringBuilder();
    bb.seek(1);
    for (String s : strs)
      assertEquals(s, DataIO.readStr(bb, sb));
    try {
      bb.readShort();
      throw new AssertionError("read past the end");
    } catch (EOFException e) {
      // expected
    }
    // Offset 5 holds the 'b' of "abc" as a two-byte char; only that char may change.
    bb.seek(5);
    bb.writeChar('Z');                         // "abc" -> "aZc"
    bb.close();

    // A plain RandomAccessFile sees only what close pushed to disk, so this checks that every
    // buffered byte was written.
    RandomAccessFile raf = new RandomAccessFile(f, "r");
    assertEquals(end, raf.length());
    raf.seek(1);
    assertEquals("aZc", DataIO.readStr(raf, sb));
    assertEquals("", DataIO.readStr(raf, sb));
    assertNull(DataIO.readStr(raf, sb));
    assertEquals(strs[3], DataIO.readStr(raf, sb));
    raf.close();
  }
}

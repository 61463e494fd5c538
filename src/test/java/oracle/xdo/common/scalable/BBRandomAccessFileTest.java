package oracle.xdo.common.scalable;

import static org.junit.Assert.assertEquals;

import java.io.EOFException;
import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BBRandomAccessFileTest {

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /**
   * Length-prefixed strings written as shorts and chars through a 16-byte window, across its
   * edges, read back after seeks, and in RandomAccessFile's byte order.
   */
  @Test
  public void shortsAndCharsAcrossWindowEdges() throws Exception {
    File f = mTmp.newFile();
    BBRandomAccessFile bb = new BBRandomAccessFile(f, "rw", 16);
    bb.write(new byte[] { 9 }, 0, 1);        // odd offset: values straddle the window edges
    String[] strs = { "abc", "", "\u0645\u0631\u062d\u0628\u0627", "0123456789abcdefghij" };
    for (String s : strs) {
      bb.writeShort(s.length());
      for (int i = 0; i < s.length(); i++)
        bb.writeChar(s.charAt(i));
    }
    bb.writeShort(-1);
    long end = bb.getFilePointer();
    assertEquals(end, bb.length());

    bb.seek(1);
    for (String s : strs) {
      int n = bb.readShort();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < n; i++)
        sb.append(bb.readChar());
      assertEquals(s, sb.toString());
    }
    assertEquals(-1, bb.readShort());
    try {
      bb.readShort();
      throw new AssertionError("read past the end");
    } catch (EOFException e) {
      // expected
    }
    bb.seek(5);
    bb.writeChar('Z');                        // overwrite in the middle: "abc" -> "aZc"
    bb.close();

    RandomAccessFile raf = new RandomAccessFile(f, "r");
    assertEquals(end, raf.length());
    raf.seek(1);
    assertEquals(3, raf.readShort());
    assertEquals('a', raf.readChar());
    assertEquals('Z', raf.readChar());
    assertEquals('c', raf.readChar());
    raf.close();
  }
}

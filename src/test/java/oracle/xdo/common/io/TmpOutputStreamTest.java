package oracle.xdo.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class TmpOutputStreamTest {

  /**
   * Text and bytes past the memory part go to a temporary file; outputTo copies all of it in
   * order, also when called again after more writes.
   */
  @Test
  public void collectsPastMemoryAndCopiesInOrder() throws Exception {
    TmpOutputStream tmp = new TmpOutputStream();
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    int i = 0;
    // 5000 bytes past the memory part, so the rest goes to the file.
    while (expected.size() < TmpOutputStream.MEMORY_LIMIT + 5000) {
      // é is two bytes in UTF-8, so bytes and characters differ; print writes UTF-8.
      String s = "\u00e9l\u00e9ment " + i++ + ";";
      tmp.print(s);
      expected.write(s.getBytes("UTF-8"));
      // A raw byte between texts keeps print and write interleaved.
      tmp.write(0x1b);
      expected.write(0x1b);
    }
    assertEquals(expected.size(), tmp.getCurrentPosition());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    tmp.outputTo(out);
    assertArrayEquals(expected.toByteArray(), out.toByteArray());

    // Writes after outputTo still append, and outputTo then copies everything from the start
    // again.
    tmp.print("end");
    expected.write("end".getBytes("UTF-8"));
    out.reset();
    tmp.outputTo(out);
    tmp.close();
    assertArrayEquals(expected.toByteArray(), out.toByteArray());
  }
}

/*
 * A randomized comparison test. A fixed-seed Random drives the same sequence of seeks, writes,
 * reads and truncations on a BufferedRandomAccessFile with a 16-byte buffer and on a plain
 * RandomAccessFile, so operations keep crossing buffer edges. File pointer and length are compared
 * after every step, and the file contents after both are closed.
 */
package oracle.xdo.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferedRandomAccessFileTest {

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /**
   * Mixed seeks, reads and writes through a 16-byte buffer give the same bytes, pointers and
   * lengths as a plain RandomAccessFile doing the same.
   */
  @Test
  public void behavesLikeRandomAccessFileAcrossBufferEdges() throws Exception {
    File f1 = mTmp.newFile();
    File f2 = mTmp.newFile();
    BufferedRandomAccessFile buf = new BufferedRandomAccessFile(f1, "rw", 16);
    RandomAccessFile plain = new RandomAccessFile(f2, "rw");
    Random rnd = new Random(7);
    for (int op = 0; op < 3000; op++) {
      int what = rnd.nextInt(6);
      if (what == 0) {
        // Seeks go up to 39 bytes past the end, so later writes extend the file across a gap.
        long pos = rnd.nextInt((int) plain.length() + 40);
        buf.seek(pos);
        plain.seek(pos);
      } else if (what == 1) {
        byte[] b = new byte[rnd.nextInt(50)];
        rnd.nextBytes(b);
        buf.write(b);
        plain.write(b);
      } else if (what == 2) {
        int v = rnd.nextInt();
        buf.writeInt(v);
        plain.writeInt(v);
      } else if (what == 3) {
        byte[] b1 = new byte[rnd.nextInt(50)];
        byte[] b2 = new byte[b1.length];
        int n2 = 0;
        // A plain read may return fewer bytes than asked, so it loops until the array is full or
        // end of file is reached.
        for (int n; n2 < b2.length && (n = plain.read(b2, n2, b2.length - n2)) > 0; )
          n2 += n;
        // At end of file a non-empty read must return -1, while a zero-length read returns 0.
        assertEquals(n2 == 0 && b1.length > 0 ? -1 : n2, buf.read(b1));
        assertArrayEquals(b2, b1);
      } else if (what == 4) {
        assertEquals(plain.read(), buf.read());
      } else if (op % 97 == 5) {
        long len = rnd.nextInt((int) plain.length() + 1);
        buf.setLength(len);
        plain.setLength(len);
      }
      assertEquals(plain.getFilePointer(), buf.getFilePointer());
      assertEquals(plain.length(), buf.length());
    }
    buf.close();
    plain.close();
    // Comparing after close shows that data still in the buffer reached the file.
    assertArrayEquals(java.nio.file.Files.readAllBytes(f2.toPath()),
                      java.nio.file.Files.readAllBytes(f1.toPath()));
  }
}

package oracle.xdo.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class StreamsTest {

  /**
   * Bounded pieces of one stream, as the object store client uploads segments: each ends at its
   * limit, closing one leaves the stream open, and together they cover the stream.
   */
  @Test
  public void boundedPiecesCoverOneStream() throws Exception {
    byte[] data = new byte[2500];
    // Values wrap every 256 bytes, so a piece out of place shows in the comparison.
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) i;
    InputStream in = new ByteArrayInputStream(data);
    ByteArrayOutputStream all = new ByteArrayOutputStream();
    int pieces = 0;
    // For a ByteArrayInputStream available is exactly what is left, so the loop ends at the end of
    // the data.
    while (in.available() > 0) {
      // Each piece reads at most 1000 bytes of the shared stream, starting where the last one
      // stopped.
      InputStream piece = new BoundInputStream(in, 1000);
      assertTrue(piece.available() <= 1000);
      ByteArrayOutputStream one = new ByteArrayOutputStream();
      IOUtil.readWrite(piece, one, true, true);
      // 2500 bytes split 1000, 1000, 500.
      assertEquals(pieces < 2 ? 1000 : 500, one.size());
      all.write(one.toByteArray());
      pieces++;
    }
    assertEquals(3, pieces);
    assertArrayEquals(data, all.toByteArray());
  }

  private static class Tracked extends ByteArrayInputStream {
    boolean mClosed;
    Tracked(byte[] b) { super(b); }
    /**
     * close only records the call, so the test can check which streams were closed.
     */
    public void close() { mClosed = true; }
  }

  private static class TrackedOut extends ByteArrayOutputStream {
    boolean mClosed;
    public void close() { mClosed = true; }
  }

  /**
   * readWrite closes nothing by default and exactly the streams asked for otherwise, also when
   * the copy fails.
   */
  @Test
  public void readWriteClosesWhatItIsAskedTo() throws Exception {
    Tracked in = new Tracked("abc".getBytes());
    TrackedOut out = new TrackedOut();
    IOUtil.readWrite(in, out);
    assertEquals("abc", out.toString());
    assertFalse(in.mClosed || out.mClosed);

    Tracked in2 = new Tracked("x".getBytes()) {
        // Only read(byte[]) fails; the expected "broken" shows readWrite calls it.
        public int read(byte[] b) throws IOException { throw new IOException("broken"); }
      };
    TrackedOut out2 = new TrackedOut();
    try {
      // Closes only the output, even though the copy fails.
      IOUtil.readWrite(in2, out2, false, true);
      fail("no exception");
    } catch (IOException e) {
      assertEquals("broken", e.getMessage());
    }
    assertFalse(in2.mClosed);
    assertTrue(out2.mClosed);
  }
}

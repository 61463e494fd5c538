package oracle.xdo.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class CacheTest {

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    FileUtil.copy(in, out);
    in.close();
    return out.toByteArray();
  }

  /**
   * A zip larger than the cache's memory part, written to a Cache the way the XPT zip is
   * (CacheOutputStream, 2 KB writes), is read by ZipFile into one Cache per entry, and each
   * reads back whole, more than once.
   */
  @Test
  public void zipInSpillingCacheReadsBack() throws Exception {
    // Three times the memory part plus 123, so the data spills and the last block is partial.
    byte[] big = new byte[3 * Cache.MEMORY_LIMIT + 123];
    new Random(1).nextBytes(big);  // does not compress: the zip spills too
    byte[] small = "<xpt/>".getBytes("UTF-8");
    ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
    ZipOutputStream zos = new ZipOutputStream(zipBytes);
    zos.putNextEntry(new ZipEntry("report.xpt"));
    zos.write(small);
    zos.putNextEntry(new ZipEntry("image/logo.png"));
    zos.write(big);
    zos.close();

    Cache zipCache = new Cache();
    OutputStream os = new CacheOutputStream(zipCache);
    byte[] z = zipBytes.toByteArray();
    // 2 KB writes, the last one shorter.
    for (int off = 0; off < z.length; off += 2048)
      os.write(z, off, Math.min(2048, z.length - off));
    os.close();

    Map<String, Cache> entries = new ZipFile(zipCache).getEntries();
    // Entries keep their order in the zip.
    assertEquals("[report.xpt, image/logo.png]", entries.keySet().toString());
    assertArrayEquals(small, readAll(new CacheInputStream(entries.get("report.xpt"))));
    Cache img = entries.get("image/logo.png");
    assertArrayEquals(big, readAll(new CacheInputStream(img)));
    // A second stream over the same Cache starts again at the beginning; reading does not use the
    // Cache up.
    InputStream again = new CacheInputStream(img);
    // The skip runs over the spilled part; 10 bytes remain.
    assertEquals(big.length - 10, again.skip(big.length - 10));
    assertEquals(10, again.available());
    // read returns 0..255, hence the mask.
    assertEquals(big[big.length - 10] & 0xff, again.read());
    again.close();
  }
}

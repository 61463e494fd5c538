package oracle.xdo.common.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A zip archive held in a Cache, read once into one Cache per entry.
 */
public class ZipFile {

  private final Map<String, Cache> mEntries = new LinkedHashMap<String, Cache>();

  public ZipFile(Cache zip) throws IOException {
    ZipInputStream in = new ZipInputStream(new CacheInputStream(zip));
    try {
      byte[] buf = new byte[8192];
      for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
        // Directory entries carry no data and are left out of the map.
        if (e.isDirectory())
          continue;
        Cache data = new Cache();
        OutputStream out = new CacheOutputStream(data);
        // Reads only to the end of the current entry; getNextEntry then moves to the next one.
        for (int n; (n = in.read(buf)) > 0; )
          out.write(buf, 0, n);
        out.close();
        // A later entry with the same name replaces the data but keeps the first entry's place in
        // the order.
        mEntries.put(e.getName(), data);
      }
    } finally {
      in.close();
    }
  }

  /**
   * The entries by name (e.g. "image/logo.png"), in archive order: the resource map the XPT
   * report classes take.
   */
  public Map<String, Cache> getEntries() {
    return Collections.unmodifiableMap(mEntries);
  }
}

/*
 * Runs a fixed get-then-add sequence through a LimitedCache of capacity 4, with a handler
 * recording each released value. It checks least-recently-used eviction and that clear releases
 * the rest.
 */
package oracle.xdo.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LimitedCacheTest
{
  @Test
  public void evictsLeastRecentlyUsedAsInMain()
  {
    LimitedCache cache = new LimitedCache(4);
    final List<Object> released = new ArrayList<Object>();
    cache.setReleaseHandler(new LimitedCacheReleaseHandler()
    {
      public void releaseCacheItem(Object o)
      {
        released.add(o);
      }
    });
    // the main's sequence: get, and add on a miss
    for (String v : "a a a b c b a c c d e f d c a".split(" "))
    {
      if (cache.get(v) == null)
        cache.add(v, v + v);
    }
    assertArrayEquals(new Object[] {"a", "c", "d", "f"}, cache.getAllCacheKeys());
    assertArrayEquals(new Object[] {"aa", "cc", "dd", "ff"}, cache.getAllCacheValues());
    // Trace: d fills the four slots, then e evicts b, the oldest use. f evicts a. Hits on d and c
    // leave e oldest, so the final a evicts e.
    assertEquals(java.util.Arrays.asList("bb", "aa", "ee"), released);

    cache.clear();
    assertEquals(0, cache.getAllCacheKeys().length);
    // clear releases the four held values, taking the count from 3 to 7.
    assertEquals(7, released.size());
  }
}

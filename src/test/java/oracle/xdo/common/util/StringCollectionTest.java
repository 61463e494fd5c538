package oracle.xdo.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringCollectionTest {

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /**
   * Strings longer than the file buffers, a small table that is rehashed several times, and
   * duplicates: every string keeps its id and reads back from the disk file.
   */
  @Test
  public void storesStringsOnDiskAcrossRehashes() throws Exception {
    // A table of 8 slots at load factor 0.65 must grow many times over 600 adds.
    StringCollection sc = new StringCollection(mTmp.getRoot(), 8, 0.65f);
    ArrayList<String> added = new ArrayList<String>();
    for (int i = 0; i < 600; i++) {
      // Every string holds a non-ASCII char.
      StringBuilder sb = new StringBuilder("s").append(i).append('\u00e9');
      if (i % 50 == 0)
        for (int j = 0; j < 700; j++)
          sb.append("abc");                 // 2100+ bytes: longer than the 2048-byte buffer
      String s = sb.toString();
      // Ids are handed out in insertion order, starting at 0.
      assertEquals(i, sc.add(s));
      added.add(s);
    }
    assertEquals(17, sc.add(added.get(17)));   // a duplicate gets its first id
    assertEquals(300, sc.add(added.get(300)));
    assertEquals(600, sc.getNumStrings());
    assertTrue(sc.getMaxKeys() >= 512);         // rehashed 6 times or more

    // Reading in reverse order makes each lookup go backwards in the file instead of streaming
    // forwards.
    for (int i = 599; i >= 0; i--)
      assertEquals(added.get(i), sc.getStringForId(i));
    Iterator<String> it = sc.iterator();
    for (int i = 0; i < 600; i++) {
      assertTrue(it.hasNext());
      assertEquals(added.get(i), it.next());
    }
    assertEquals(false, it.hasNext());
    sc.close();
    // close removes the backing file, leaving the folder empty.
    assertEquals(0, mTmp.getRoot().list().length);
  }

  /** A string added after a lookup by id gets its own id, and every id still reads its string. */
  @Test
  public void addAfterLookupKeepsIds() throws Exception {
    StringCollection sc = new StringCollection(mTmp.getRoot(), 100, 0.65f);
    String[] s = { "Aa", "beta", "BB", "delta" };   // "Aa" and "BB" share a hash code
    assertEquals(0, sc.add(s[0]));
    assertEquals(1, sc.add(s[1]));
    // Lookups between adds move around the file; each later add must still get the next id and
    // keep earlier strings intact.
    assertEquals(s[0], sc.getStringForId(0));
    assertEquals(2, sc.add(s[2]));
    assertEquals(s[1], sc.getStringForId(1));
    assertEquals(3, sc.add(s[3]));
    for (int i = 0; i < s.length; i++)
      assertEquals(s[i], sc.getStringForId(i));
    sc.close();
  }
}

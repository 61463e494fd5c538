package oracle.xdo.common.io.tree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.xdo.flowgenerator.chunks.EmbedObject;
import oracle.xdo.flowgenerator.chunks.FlashObject;
import oracle.xdo.flowgenerator.chunks.LinkDest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NavigableTreeTest {

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /**
   * A tree of flow chunks 25 times larger than the node cache: the data of evicted nodes goes to
   * the file and every node reads back in place, found from the root, from siblings and from
   * parents.
   */
  @Test
  public void treeLargerThanCacheReadsBack() throws Exception {
    NavigableTree tree = new NavigableTree(null, 1, 16);
    File file = mTmp.newFile("tree.tmp");
    tree.open(file);
    StringBuilder longId = new StringBuilder();
    for (int i = 0; i < 30000; i++)
      longId.append((char) (0x4e00 + i % 26)); // 90000 bytes in UTF-8: over 64 KB
    longId.append("\u20ac\u20ac\u20ac");

    LeafNode root = tree.createNode(null, new EmbedObject("emb.swf", 10f, 20f, "space", "x/y"));
    for (int i = 0; i < 200; i++) {
      String id = i == 100 ? longId.toString() : "L" + i;
      LeafNode child = tree.createNode(root, new LinkDest(id, i % 2));
      tree.createNode(child, new FlashObject(new byte[] { (byte) i }, i, i));
    }
    tree.createNode(null, new LinkDest("second top-level", 0));
    assertTrue(file.length() > 0);

    LeafNode r = tree.getRoot();
    EmbedObject emb = (EmbedObject) r.getData();
    assertEquals("emb.swf", emb.getURI());
    assertEquals("x/y", emb.getMimeType());
    assertEquals(20f, emb.getHeight(), 0);
    int i = 0;
    for (LeafNode c = tree.getFirstChild(r); c != null; c = tree.getNext(c), i++) {
      LinkDest ld = (LinkDest) c.getData();
      assertEquals(i == 100 ? longId.toString() : "L" + i, ld.getLinkID());
      assertEquals(i % 2, ld.getLinkType());
      assertSame(c, ld.getNode());
      LeafNode g = tree.getFirstChild(c);
      assertArrayEquals(new byte[] { (byte) i }, ((FlashObject) g.getData()).getData());
      assertNull(tree.getNext(g));
      assertEquals(ld.getLinkID(), ((LinkDest) tree.getParent(g).getData()).getLinkID());
    }
    assertEquals(200, i);
    assertEquals("second top-level", ((LinkDest) tree.getNext(r).getData()).getLinkID());
    assertNull(tree.getParent(r));
    assertEquals(0, tree.getErrors().length);

    tree.close();
    assertFalse(file.exists());
    assertFalse(tree.isOpened());
  }

  /**
   * A node saved and evicted by flushCache comes back as the same object; changes marked dirty
   * are saved, changes after setNoWrite are dropped once the node leaves the cache, and a node
   * that was never saved is saved even so.
   */
  @Test
  public void dirtyAndNoWriteDecideWhatIsSaved() throws Exception {
    NavigableTree tree = new NavigableTree(null, 1, 4);
    tree.open(mTmp.newFile());
    LeafNode a = tree.createNode(null, new FlashObject(new byte[] { 1 }, 1, 1));
    LeafNode fresh = tree.createNode(a, new FlashObject(new byte[] { 7 }, 1, 1));
    fresh.setNoWrite();
    tree.createNode(a, new FlashObject(new byte[] { 0 }, 1, 1));

    ((FlashObject) a.getData()).getData()[0] = 2;
    a.setDirty();
    tree.flushCache();                                  // saves all, keeps only the last node
    assertSame(a, tree.validateLNode(a));               // saved as it is: taken back
    assertEquals(7, ((FlashObject) tree.validateLNode(fresh).getData()).getData()[0]);

    ((FlashObject) a.getData()).getData()[0] = 3;
    a.setDirty();
    a.setNoWrite();
    tree.flushCache();
    LeafNode a2 = tree.validateLNode(a);
    assertNotSame(a, a2);
    assertEquals(2, ((FlashObject) a2.getData()).getData()[0]);
    assertSame(a2, a2.getData().getNode());
    assertSame(a2, tree.validateLNode(a2));
    assertEquals(0, tree.getErrors().length);
    tree.close();
  }

  /**
   * A clean node marked no-write and then changed without setDirty is read back as saved once
   * it has left the cache.
   */
  @Test
  public void cleanNoWriteNodeReadsBackAsSaved() throws Exception {
    NavigableTree tree = new NavigableTree(null, 1, 4);
    tree.open(mTmp.newFile());
    LeafNode a = tree.createNode(null, new FlashObject(new byte[] { 1 }, 1, 1));
    tree.createNode(a, new FlashObject(new byte[] { 0 }, 1, 1));
    tree.flushCache();
    a = tree.validateLNode(a);
    a.setNoWrite();
    ((FlashObject) a.getData()).getData()[0] = 9;
    tree.getFirstChild(a);
    tree.flushCache();                                  // evicts a, keeps its child
    assertEquals(1, ((FlashObject) tree.validateLNode(a).getData()).getData()[0]);
    tree.close();
  }
}

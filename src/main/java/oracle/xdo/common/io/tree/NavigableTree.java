package oracle.xdo.common.io.tree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.xdo.XDOIOException;
import oracle.xdo.common.io.BufferedRandomAccessFile;

/**
 * A tree of LeafData too large for memory. The links between nodes stay in memory; the data of
 * at most cacheSize nodes is kept in LeafNode objects (least recently used leaves first), the
 * rest is saved in the file given to open() and read back on demand. Errors of saving and
 * loading are collected for getErrors().
 */
public class NavigableTree {

  private final LeafDataFactory mFactory;
  private final int mKeepOnFlush;
  private final int mCacheSize;

  private File mFile;
  private BufferedRandomAccessFile mStore;

  private int mCount;
  private int mRoot;
  private int mLastTop;
  private int[] mParent, mFirstChild, mLastChild, mNext, mGeneration, mLength;
  private long[] mOffset;

  private ArrayList<Class<?>> mClasses = new ArrayList<Class<?>>();
  private HashMap<Class<?>, Integer> mClassIndex = new HashMap<Class<?>, Integer>();
  private ArrayList<String> mErrors = new ArrayList<String>();
  private LinkedHashMap<Integer, LeafNode> mCache;

  /**
   * @param factory makes empty data for reloaded nodes; null: the data class's no-argument
   *        constructor is used
   * @param keepOnFlush how many of the most recently used nodes flushCache keeps in memory
   * @param cacheSize how many nodes are kept in memory
   */
  public NavigableTree(LeafDataFactory factory, int keepOnFlush, int cacheSize) {
    mFactory = factory;
    mKeepOnFlush = Math.max(0, keepOnFlush);
    mCacheSize = Math.max(1, cacheSize);
    reset();
  }

  private void reset() {
    mCount = 0;
    mRoot = -1;
    mLastTop = -1;
    int n = 1024;
    mParent = new int[n];
    mFirstChild = new int[n];
    mLastChild = new int[n];
    mNext = new int[n];
    mGeneration = new int[n];
    mLength = new int[n];
    mOffset = new long[n];
    mClasses.clear();
    mClassIndex.clear();
    mCache = new LinkedHashMap<Integer, LeafNode>(256, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Integer, LeafNode> eldest) {
          if (size() <= mCacheSize)
            return false;
          save(eldest.getValue());
          return true;
        }
      };
  }

  /**
   * Starts an empty tree saved in file (its content is replaced).
   */
  public void open(File file) throws IOException {
    if (isOpened())
      close();
    mErrors.clear();
    mFile = file;
    mStore = new BufferedRandomAccessFile(file, "rw", 65536);
    mStore.setLength(0);
  }

  public boolean isOpened() {
    return mStore != null;
  }

  /**
   * Drops the tree and deletes its file.
   */
  public void close() {
    if (mStore != null) {
      try {
        mStore.close();
      } catch (IOException e) {
        mErrors.add(e.toString());
      }
      mStore = null;
      mFile.delete();
      mFile = null;
    }
    reset();
  }

  public String[] getErrors() {
    return mErrors.toArray(new String[mErrors.size()]);
  }

  /**
   * Adds data as the last child of parent, or as the last top-level node when parent is null.
   */
  public LeafNode createNode(LeafNode parent, LeafData data) throws XDOIOException {
    if (mCount == mParent.length)
      grow();
    int id = mCount++;
    int p = parent == null ? -1 : parent.mId;
    mParent[id] = p;
    mFirstChild[id] = mLastChild[id] = mNext[id] = -1;
    mOffset[id] = -1;
    mGeneration[id] = 0;
    if (p < 0) {
      if (mRoot < 0)
        mRoot = id;
      else
        mNext[mLastTop] = id;
      mLastTop = id;
    } else {
      if (mFirstChild[p] < 0)
        mFirstChild[p] = id;
      else
        mNext[mLastChild[p]] = id;
      mLastChild[p] = id;
      mCache.get(p); // a parent being filled stays among the recently used
    }
    LeafNode node = new LeafNode(id, data, 0);
    mCache.put(id, node);
    return node;
  }

  private void grow() {
    int n = mParent.length * 2;
    mParent = java.util.Arrays.copyOf(mParent, n);
    mFirstChild = java.util.Arrays.copyOf(mFirstChild, n);
    mLastChild = java.util.Arrays.copyOf(mLastChild, n);
    mNext = java.util.Arrays.copyOf(mNext, n);
    mGeneration = java.util.Arrays.copyOf(mGeneration, n);
    mLength = java.util.Arrays.copyOf(mLength, n);
    mOffset = java.util.Arrays.copyOf(mOffset, n);
  }

  public LeafNode getRoot() {
    return mRoot < 0 ? null : getNode(mRoot, null);
  }

  public LeafNode getParent(LeafNode node) {
    return node == null || mParent[node.mId] < 0 ? null : getNode(mParent[node.mId], null);
  }

  public LeafNode getFirstChild(LeafNode node) {
    int id = mFirstChild[node.mId];
    return id < 0 ? null : getNode(id, null);
  }

  public LeafNode getNext(LeafNode node) {
    int id = mNext[node.mId];
    return id < 0 ? null : getNode(id, null);
  }

  /**
   * The current object of node, which may have left the cache since it was handed out.
   */
  public LeafNode validateLNode(LeafNode node) {
    return node == null ? null : getNode(node.mId, node);
  }

  /**
   * Saves every changed node and keeps only the most recently used ones in memory.
   */
  public void flushCache() throws IOException {
    for (LeafNode node : mCache.values())
      save(node);
    int drop = mCache.size() - mKeepOnFlush;
    for (Iterator<LeafNode> it = mCache.values().iterator(); drop > 0; drop--) {
      it.next();
      it.remove();
    }
  }

  // Brings node id into the cache. A stale object that was saved unchanged and not replaced
  // since (hint) is taken back as it is.
  private LeafNode getNode(int id, LeafNode hint) {
    LeafNode node = mCache.get(id);
    if (node != null)
      return node;
    if (hint != null && hint.mGeneration == mGeneration[id] && !hint.mDiscarded) {
      mCache.put(id, hint);
      return hint;
    }
    try {
      node = load(id);
    } catch (Exception e) {
      mErrors.add("Failed to read tree node " + id + ": " + e);
      return null;
    }
    mCache.put(id, node);
    return node;
  }

  private LeafNode load(int id) throws Exception {
    if (mOffset[id] < 0 || mStore == null)
      throw new IOException("node was never saved");
    byte[] rec = new byte[mLength[id]];
    mStore.seek(mOffset[id]);
    mStore.readFully(rec);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
    int dataType = in.readInt();
    Class<?> cls = mClasses.get(in.readInt());
    LeafData data = mFactory == null ? null : mFactory.createLeafData(dataType);
    if (data == null) {
      Constructor<?> c = cls.getDeclaredConstructor();
      c.setAccessible(true);
      data = (LeafData) c.newInstance();
    }
    data.readData(in, mFactory);
    LeafNode node = new LeafNode(id, data, ++mGeneration[id]);
    node.mDirty = false;
    return node;
  }

  // Writes the node's data to the end of the file if it changed; a node marked no-write is
  // written only if it was never saved.
  private void save(LeafNode node) {
    if (!node.mDirty && !node.mNoWrite)
      return;
    int id = node.mId;
    if (node.mNoWrite && mOffset[id] >= 0) {
      node.mDiscarded = true;
      return;
    }
    try {
      if (mStore == null)
        throw new IOException("the tree is not opened");
      LeafData data = node.mData;
      Integer ci = mClassIndex.get(data.getClass());
      if (ci == null) {
        ci = mClasses.size();
        mClasses.add(data.getClass());
        mClassIndex.put(data.getClass(), ci);
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(data.getDataType());
      out.writeInt(ci);
      data.writeData(out, mFactory);
      out.flush();
      long at = mStore.length();
      mStore.seek(at);
      mStore.write(bytes.toByteArray());
      mOffset[id] = at;
      mLength[id] = bytes.size();
      node.mDirty = false;
      node.mDiscarded = false;
    } catch (IOException e) {
      mErrors.add("Failed to save tree node " + id + ": " + e);
    }
  }
}

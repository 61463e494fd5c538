package oracle.xdo.common.io.tree;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

/**
 * A node of a NavigableTree. While the node is in the tree's cache this object carries its
 * data; once the node has left the cache the object is stale and NavigableTree.validateLNode
 * gives the current one.
 */
public class LeafNode {

  final int mId;
  LeafData mData;
  /**
   * Equals the tree's generation for this id while this object is current. Each reload raises the
   * tree's count, so older objects are no longer taken back.
   */
  int mGeneration;
  boolean mDirty = true;     // changed since last saved (a new node has never been saved)
  boolean mNoWrite = false;  // changes need not be saved
  boolean mDiscarded = false; // left the cache with unsaved changes

  /**
   * A reloaded node gets a new LeafNode and new data, so the old data still points at the stale
   * object.
   */
  LeafNode(int id, LeafData data, int generation) {
    mId = id;
    mData = data;
    mGeneration = generation;
    data.setNode(this);
  }

  public LeafData getData() {
    return mData;
  }

  /**
   * The data has changed: save it when the node leaves the cache.
   */
  public void setDirty() {
    mDirty = true;
    // A new change cancels setNoWrite, so these changes are saved.
    mNoWrite = false;
  }

  /**
   * Changes from now on need not be saved: when the node leaves the cache it is read back as
   * last saved.
   */
  public void setNoWrite() {
    // Holds until the next setDirty. A node never saved is still written once.
    mNoWrite = true;
  }

  public static void writeString(String s, DataOutput out, LeafDataFactory ldFac)
    throws IOException {
    if (s == null) {
      // -1 marks null, distinct from 0 for the empty string.
      out.writeInt(-1);
    } else {
      byte[] b = s.getBytes("UTF-8");
      // The length is in UTF-8 bytes, not characters: "é" is written as 2 followed by its two
      // bytes.
      out.writeInt(b.length);
      out.write(b);
    }
  }

  public static String readString(DataInput in, LeafDataFactory ldFac) throws IOException {
    int len = in.readInt();
    if (len < 0)
      return null;
    byte[] b = new byte[len];
    in.readFully(b);
    return new String(b, "UTF-8");
  }

  public static void writeStringArray(String[] arr, DataOutput out, LeafDataFactory ldFac)
    throws IOException {
    // -1 for a null array. Null elements are written as -1 each by writeString.
    out.writeInt(arr == null ? -1 : arr.length);
    if (arr != null)
      for (String s : arr)
        writeString(s, out, ldFac);
  }

  public static String[] readStringArray(DataInput in, LeafDataFactory ldFac)
    throws IOException {
    int len = in.readInt();
    if (len < 0)
      return null;
    String[] arr = new String[len];
    for (int i = 0; i < len; i++)
      arr[i] = readString(in, ldFac);
    return arr;
  }

  /**
   * Writes a vector of cls elements (String, Integer, Long, Float or Double; null allowed).
   */
  public static void writeVector(Vector v, DataOutput out, LeafDataFactory ldFac, Class cls)
    throws IOException {
    // Each element is preceded by a flag, so nulls survive the round trip.
    out.writeInt(v == null ? -1 : v.size());
    if (v == null)
      return;
    for (int i = 0; i < v.size(); i++) {
      Object o = v.get(i);
      out.writeBoolean(o != null);
      if (o == null)
        continue;
      // Elements must be of cls, and readVector must get the same cls. Otherwise the rest of the
      // record is misread.
      if (cls == String.class)
        writeString((String) o, out, ldFac);
      else if (cls == Integer.class)
        out.writeInt((Integer) o);
      else if (cls == Long.class)
        out.writeLong((Long) o);
      else if (cls == Float.class)
        out.writeFloat((Float) o);
      else if (cls == Double.class)
        out.writeDouble((Double) o);
      else
        throw new IOException("Unsupported vector element class: " + cls.getName());
    }
  }

  /**
   * Replaces the content of v with a vector written by writeVector (left empty for a null
   * vector).
   */
  public static void readVector(Vector v, DataInput in, LeafDataFactory ldFac, Class cls)
    throws IOException {
    v.clear();
    int len = in.readInt();
    // The -1 written for a null vector skips the loop and leaves v empty.
    for (int i = 0; i < len; i++) {
      if (!in.readBoolean()) {
        v.add(null);
      } else if (cls == String.class) {
        v.add(readString(in, ldFac));
      } else if (cls == Integer.class) {
        v.add(in.readInt());
      } else if (cls == Long.class) {
        v.add(in.readLong());
      } else if (cls == Float.class) {
        v.add(in.readFloat());
      } else if (cls == Double.class) {
        v.add(in.readDouble());
      } else {
        throw new IOException("Unsupported vector element class: " + cls.getName());
      }
    }
  }
}

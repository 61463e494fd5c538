package oracle.xdo.template.fo.datatype;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Table of AttrKey instances by their int hash value. Lookups may run without a lock.
 */
public class AttrKeyHash
{
  private final ConcurrentHashMap<Integer, AttrKey> mTable;

  public AttrKeyHash(int capacity)
  {
    mTable = new ConcurrentHashMap<Integer, AttrKey>(capacity);
  }

  public AttrKey get(int hash)
  {
    return mTable.get(hash);
  }

  /**
   * Looks up by the object's hashCode(), so an AttrKey or its name's hash both find the entry.
   */
  public AttrKey get(Object key)
  {
    // Only the int hash is compared, so keys whose hashes collide find the same entry, and put
    // replaces it.
    return mTable.get(key.hashCode());
  }

  public void put(int hash, AttrKey key)
  {
    mTable.put(hash, key);
  }
}

/*
 * Separately chained hash map of non-null keys to values, with growth, cloning and key or value
 * enumeration. Entries are singly linked per bucket and cache their key's hash code, so resize
 * moves them to a larger table without calling hashCode again. A put that pushes the count past
 * 70% of the bucket count grows the table to about three times its size, stepped to a number free
 * of the factors 2, 3, 5 and 7. No method is synchronized.
 */
package oracle.xdo.common.util;

import java.io.Serializable;
import java.util.Enumeration;

import oracle.xdo.common.log.Logger;

public class HashTable implements Cloneable, Serializable
{
  private static final long serialVersionUID = -5571308315959644568L;

  private static final int ENUM_KEY = 0;

  private static final int ENUM_VAL = 1;

  private static final double LOAD_FACTOR = .7;

  private Entry[] mEntries;

  private int mCount;

  private int mMaxCount;

  public HashTable()
  {
    this(23);
  }

  public HashTable(int initialCapacity)
  {
    mEntries = new Entry[initialCapacity];

    mCount = 0;
    // E.g. the default 23 buckets allow 16 entries before the first resize; the floor of 3 applies
    // to tiny capacities.
    mMaxCount = (int) (initialCapacity * LOAD_FACTOR);
    if (mMaxCount < 3)
      mMaxCount = 3;
  }

  public Object get(Object key)
  {
    Entry[] entries = mEntries;
    // key.hashCode() throws NullPointerException for a null key; a stored null value looks the
    // same here as a missing key.
    int hash = key.hashCode();
    // Masking off the sign bit keeps the bucket index non-negative for negative hash codes.
    int j = (hash & 0x7FFFFFFF) % entries.length;

    Entry entry = entries[j];
    while (entry != null)
    {
      // The cached hash is compared first, so equals only runs when the hashes match.
      if (hash == entry.mHash && (entry.mKey == key || entry.mKey.equals(key)))
        return entry.mObjVal;

      entry = entry.mNext;
    }
    return null;
  }

  public Object remove(Object key)
  {
    Entry[] entries = mEntries;

    int hash = key.hashCode();
    int j = (hash & 0x7FFFFFFF) % entries.length;

    Entry e = entries[j];
    Entry prevE;
    Object oldValue = null;

    if (e == null)
      return null;

    // 기존에 찾은 element가 있을때
    if (hash == e.mHash && (e.mKey == key || e.mKey.equals(key)))
    {
      oldValue = e.mObjVal;
      entries[j] = entries[j].mNext;
      mCount--;
      return oldValue;
    }
    else
    // 기존에 찾은 element가 없을때.
    {
      prevE = e;
      e = e.mNext;
      while (e != null)
      {
        if (hash == e.mHash && (e.mKey == key || e.mKey.equals(key)))
        {
          prevE.mNext = e.mNext;
          oldValue = e.mObjVal;
          mCount--;
          return oldValue;
        }
        prevE = e;
        e = e.mNext;
      }
    }
    return oldValue;
  }

  public Object put(Object key, Object obj)
  {
    Entry[] entries = mEntries;
    int hash = key.hashCode();
    int j = (hash & 0x7FFFFFFF) % entries.length;

    Entry e = entries[j];
    while (e != null)
    {
      if (hash == e.mHash && (e.mKey == key || e.mKey.equals(key)))
      {
        Object oldValue = e.mObjVal; // overwrite previous value
        e.mObjVal = obj;
        return oldValue;
      }
      e = e.mNext;
    }

    // New entries are pushed onto the front of their bucket's chain.
    Entry newEntry = new Entry(key, obj);
    newEntry.mNext = entries[j];
    entries[j] = newEntry;
    mCount++;

    // Growth is checked after insertion, so the count exceeds mMaxCount by one before the table is
    // resized.
    if (mCount > mMaxCount)
    {
      resize(calcNewSize(entries.length));
    }

    return null;
  }

  private static int calcNewSize(int oldSize)
  {
    // E.g. 23 gives 71, which already has none of those factors; 71 gives 215, stepped past 216 to
    // 220 to reach 221.
    int newSize = oldSize * 3 + 2;

    while ((newSize % 2 == 0) || (newSize % 3 == 0) || (newSize % 5 == 0) || (newSize % 7 == 0))
      newSize++;

    return newSize;
  }

  private void resize(int newSize)
  {
    Entry[] newEntries = new Entry[newSize];
    Entry entry;
    int newIdx;

    for (int i = 0; i < mEntries.length; i++)
    {
      entry = mEntries[i];
      while (entry != null)
      {
        Entry current = entry;
        entry = entry.mNext;

        // Uses the cached mHash; pushing onto the front of each new bucket reverses the order of
        // entries that land together.
        newIdx = (current.mHash & 0x7FFFFFFF) % newSize;
        current.mNext = newEntries[newIdx];
        newEntries[newIdx] = current;
      }
    }

    mEntries = newEntries;
    // E.g. 71 buckets allow 49 entries before the next growth.
    mMaxCount = (int) (newSize * LOAD_FACTOR);
  }

  public String toString()
  {
    Enumeration enu = keys();
    Object key;
    StringBuffer sb = new StringBuffer(1024);

    sb.append("[");
    if (enu.hasMoreElements())
    {
      key = enu.nextElement();
      sb.append(key).append(":").append(get(key));
    }
    while (enu.hasMoreElements())
    {
      sb.append(", ");
      key = enu.nextElement();
      sb.append(key).append(":").append(get(key));
    }
    sb.append("]");
    return sb.toString();
  }

  public Object clone()
  {
    try
    {
      HashTable newobj = (HashTable) super.clone();

      // super.clone copies mCount and mMaxCount; the table and every chain are then copied entry
      // by entry, while the key and value objects are shared with the original.
      newobj.mEntries = new Entry[mEntries.length];
      for (int i = 0; i < mEntries.length; i++)
      {
        if (mEntries[i] != null)
          newobj.mEntries[i] = (Entry) mEntries[i].clone();
      }

      return newobj;
    }
    catch (Exception e)
    {
      Logger.log(e, Logger.EXCEPTION);
      return null;
    }
  }

  public Enumeration keys()
  {
    return new HashEnum(mEntries, ENUM_KEY);
  }

  public Enumeration values()
  {
    return new HashEnum(mEntries, ENUM_VAL);
  }

  public int size()
  {
    return mCount;
  }

  static class Entry implements Cloneable, Serializable
  {
    private Object mObjVal;

    private Object mKey;

    private int mHash;

    private Entry mNext;

    public Entry(Object key, Object obj)
    {
      mObjVal = obj;
      mKey = key;
      mHash = mKey.hashCode();
    }

    public String toString()
    {
      StringBuffer sb = new StringBuffer(100);
      sb.append(mKey).append("=>").append(mObjVal);
      return sb.toString();
    }

    public Object clone()
    {
      try
      {
        Entry newobj = (Entry) super.clone();
        // Recurses down the chain, so one call copies the whole rest of the list.
        if (mNext != null)
          newobj.mNext = (Entry) mNext.clone();
        return newobj;
      }
      catch (Exception e)
      {
        Logger.log(e, Logger.EXCEPTION);
        return null;
      }
    }
  }

  public void clear()
  {
    // Keeps the current table length; the array does not shrink.
    for (int i = 0; i < mEntries.length; i++)
      mEntries[i] = null;
    mCount = 0;
  }

  public boolean isEmpty()
  {
    return mCount == 0;
  }

  private static class HashEnum implements Enumeration
  {
    Entry[] mEntries;

    Entry mNext;

    /**
     * Starts before the first bucket; the constructor's call to nextElement moves mNext onto the
     * first entry and discards its null result.
     */
    int mIndex = -1;

    int mType;

    public HashEnum(Entry[] entries, int type)
    {
      mType = type;
      mEntries = entries;
      nextElement();
    }

    public Object nextElement()
    {
      // Returns the entry already held in mNext, then advances mNext along the chain or to the
      // head of the next non-empty bucket.
      Entry result = mNext;
      if (mNext != null)
        mNext = mNext.mNext;

      if (mNext == null)
      {
        mIndex++;
        while (mIndex < mEntries.length)
        {
          if (mEntries[mIndex] != null)
          {
            mNext = mEntries[mIndex];
            break;
          }
          mIndex++;
        }
      }

      if (result != null)
      {
        if (mType == ENUM_KEY)
          return result.mKey;
        return result.mObjVal;
      }

      return null;
    }

    public boolean hasMoreElements()
    {
      return mNext != null;
    }
  }
}

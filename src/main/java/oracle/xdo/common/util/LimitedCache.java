/*
 * Fixed-capacity least-recently-used cache: a HashMap finds each key's node, and a doubly linked
 * list orders nodes from the most recently used at mHead to the least at mTail. get moves a hit to
 * the head; add inserts at the head and, when full, first evicts the tail, passing the evicted
 * value to the optional release handler. The hit counters are static, so getStatistics reports on
 * all instances together. Nothing is synchronized.
 */
package oracle.xdo.common.util;

import java.util.HashMap;

public class LimitedCache
{
  LimitedCacheReleaseHandler mRHandler; 
  HashMap<Object, Datum> mMap;
  int mMaxSize;
  int mSize;
  Datum mHead;
  Datum mTail;
  
  // counters for getStatistics()
  private static long mGetCountTotal = 0;
  private static long mGetCountOK    = 0;
  
  public LimitedCache(int capacity)
  {
    mMaxSize = capacity;
    mMap = new HashMap<Object,Datum>(capacity*2);
    mTail = null;
    mHead = null;
    mSize = 0;
  }
 
  public Object [] getAllCacheValues()
  {
    // Walks from head to tail, so values come out most recently used first.
    Object [] result = new Object[mSize];
    Datum ptr = mHead;
    final int size = result.length;
    int i = 0;
    while (ptr != null && i < size)
    {
      result[i++] = ptr.mValue;
      ptr = ptr.mDown;
    }
    return result;    
  }
  
  public Object [] getAllCacheKeys()
  {
    Object [] result = new Object[mSize];
    Datum ptr = mHead;
    final int size = result.length;
    int i = 0;
    while (ptr != null && i < size)
    {
      result[i++] = ptr.mKey;
      ptr = ptr.mDown;
    }
    return result;    
  }    
  /**
   * clear all data
   * */
  public void clear()
  {
    mMap.clear();
    Datum ptr = mHead;
    mTail = null;
    mHead = null;
    mSize = 0;

    Datum current;
    while(ptr != null)
    {
      current = ptr;
      // Each value still cached is handed to the release handler before its links are cut.
      if (mRHandler != null)
      {
        mRHandler.releaseCacheItem(ptr.mValue);
      }
      ptr = ptr.mDown;
      current.mDown = current.mUp = null;
    }
  }
  
  public void setReleaseHandler(LimitedCacheReleaseHandler handler)
  {
    mRHandler = handler;
  }
  
  /**
   * return the cached value of the key, or null
   * */
  public Object get(Object key)
  {
    Object value = null;
    
    mGetCountTotal++;
    
    Datum datum = mMap.get(key);
    if (datum != null)
    {
      moveToHead(datum);
      value = datum.mValue;
      
      mGetCountOK++;
    }
    return value;
  }
 
  public static String getStatistics()
  {
    double stats = 0;
    if (mGetCountTotal > 0)
    {
      stats = mGetCountOK*100.0/ mGetCountTotal; 
    }
    // E.g. 4 gets with 3 hits print Chance=75.00.
    return String.format("TotalGetCount=%1$d, Strike=%2$d, Chance=%3$5.2f", mGetCountTotal, mGetCountOK, stats);
  }
  /**
   * add a value unless the key is already cached
   * */
  public void add(Object key, Object value)
  {
    // An existing key keeps its old value and its position; the new value is neither stored nor
    // handed to the release handler.
    if (!mMap.containsKey(key))
    {
      Datum datum = new Datum();
      datum.mValue = value;
      datum.mKey = key;
      
      // Evicts before inserting, so with capacity 1 or more the size never exceeds capacity; with
      // capacity 0 or less, each add evicts the previous item and one item stays cached.
      if (mSize >= mMaxSize)
      {
        removeFromTail();
      }
      addToHead(datum);
    }
  }
  
  private void removeFromTail()
  {
    Datum datum = mTail;
    if (mTail != null)
    {
      mTail = mTail.mUp;
      if (mTail != null)
      {
        mTail.mDown = null;
      }
      else  // have only one item
      {
        mTail = mHead = null;
      }
      datum.mDown = datum.mUp = null;    
      
      if (mRHandler != null)
      {
        mRHandler.releaseCacheItem(datum.mValue);      
      }
      mMap.remove(datum.mKey);
      mSize--;
    }
  }
  
  private void addToHead(Datum datum)
  {
    if (mHead != null)
    {
      mHead.mUp = datum;
      datum.mDown = mHead;
      mHead = datum;
    }
    else     // empty list: head and tail are the same item
    {
      mTail = mHead = datum;
    }
    
    mMap.put(datum.mKey, datum);    
    mSize++;
  }
  
  private void moveToHead(Datum datum)
  {
    // A head node, including a lone node that is both head and tail, is already in place and
    // returns early; only the tail and middle cases unlink before being relinked at the head.
    if (mHead == datum || mTail == datum)
    {
      if (mTail == datum && mHead != datum) // tail has been used
      {
        mTail = datum.mUp;
        mTail.mDown = null;
        datum.mUp = null;
      }
      else
      {
        // do nothing;
        return;
      }
    }
    else
    {
      Datum myUp = datum.mUp;
      Datum myDown = datum.mDown; 
      // A middle node has neighbours on both sides, so both links are patched without null checks.
      myUp.mDown = myDown;
      myDown.mUp = myUp;
      datum.mUp = null;
      datum.mDown = null;
    }
    
    mHead.mUp = datum;
    datum.mDown = mHead;
    mHead = datum;
  }
  
  private void print()
  {
    System.out.println("Size="  + mSize + ", Hash size=" + mMap.size());
    System.out.print("Head:");
    for (Datum p = mHead; p != null; p = p.mDown)
    {
      System.out.print(" " + p.mValue);      
    }
    System.out.println();
    System.out.print("Tail:");
    for (Datum p = mTail; p != null; p = p.mUp)
    {
      System.out.print(" " + p.mValue);
    }
    System.out.println();
    System.out.println("-----------------");
  }
  
  private static void test(LimitedCache myCache, final String v)
  {
    Object g = myCache.get(v);
    System.out.print("test " + v + " ::::");
    if (g == null)
    {
      myCache.add(v, v + v);
    }
    myCache.print();
  }

  public static void main(String [] args)
  {
    // With capacity 4, after a, b, c and d the order is d c a b, so e evicts b, f evicts a, and
    // the final a evicts e, leaving a c d f.
    LimitedCache myCache = new LimitedCache(4);
    
    myCache.print();
    
    test(myCache, "a");
    test(myCache, "a");
    test(myCache, "a");
    test(myCache, "b");
    test(myCache, "c");
    test(myCache, "b");
    test(myCache, "a");
    test(myCache, "c");
    test(myCache, "c");
    test(myCache, "d");
    test(myCache, "e");
    test(myCache, "f");
    test(myCache, "d");
    test(myCache, "c");
    test(myCache, "a");
    
    myCache.clear();
    myCache.print();
    
  }
  
  /**
   * Inner (non-static) node class; mUp points toward the head and mDown toward the tail.
   */
  class Datum
  {
    Object mKey; 
    Object mValue;
    Datum mUp;
    Datum mDown;
  }
  
}

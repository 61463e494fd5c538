/*
 * Gives each distinct non-null key a dense integer index in order of first sight and maps indexes
 * back to keys. The HashMap and ArrayList are filled together, so a key's index is always its
 * position in the list.
 */
package oracle.xdo.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/** 
 * An obj and index(int value) class to convert each other
 * */
public class IndexedHashMap<KEYTYPE>
{
  private HashMap<KEYTYPE, Integer>  mMap   = new HashMap<KEYTYPE, Integer>();
  private ArrayList<KEYTYPE>  mArray= new ArrayList<KEYTYPE>();
  private int mMaxLimit             = 1000; // a value <= 0 means unlimited

  public IndexedHashMap(int maxLimit)
  {
    mMaxLimit = maxLimit;
  };
  
  public int size()
  {
    return mArray.size();
  }
  
  public boolean isEmpty()
  {
    return mArray.size() == 0;
  }

  public boolean containsKey(KEYTYPE key)
  {
    return mMap.containsKey(key);
  }

  public boolean containsValue(Integer value)
  {
    return mMap.containsValue(value);
  }

  public Integer get(KEYTYPE key)
  {
    return mMap.get(key);
  }
  
  public int obj2Idx(KEYTYPE key)
  {
    if (key == null)
    {
      return -1;
    }
    
    Integer idxObj = mMap.get(key);
    if (idxObj == null)
    {
      // A limit of zero or less means no cap; once the cap is reached, new keys get -1 while keys
      // already indexed still resolve.
      if (mMaxLimit > 0)
      {
        if (mMap.size() >= mMaxLimit)
        {
          return -1;
        }
      }
      
      // The new index is the current list size, e.g. the first three keys get 0, 1 and 2.
      idxObj = new Integer(mArray.size());
      mArray.add(key);
      mMap.put(key, idxObj);
    }
    
    return idxObj.intValue();
  }
  
  public KEYTYPE idx2Obj(int idx)
  {
    return mArray.get(idx);
  }
  
  public void clear()
  {
    mMap.clear();
    mArray.clear();
  }

  public Set<KEYTYPE> keySet()
  {
    return mMap.keySet();
  }
  
  public KEYTYPE getByIndex(int idx)
  {
    return mArray.get(idx);
  }

}

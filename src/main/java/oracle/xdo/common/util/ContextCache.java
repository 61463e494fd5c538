/*
 * Keeps context objects keyed by an owner object and an integer type, stored under the string type
 * + "_" + String.valueOf(owner). Every call resolves its map through getPool, so an owner that
 * implements ContextProvider keeps its own map, while all other owners share one HashMap per
 * thread; entries added on one thread are not seen from another. Lookup, removal and enumeration
 * rebuild the same string with makeKey, so callers must pass the same owner and type they used
 * when adding.
 */
package oracle.xdo.common.util;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Generic purpose cache for context objects.
 * 
 * ContextCache.[addContext/removeContext/getContext]
 * 
 * Each entry is stored under the string key type + "_" + key.
 * By default the entries live in a per-thread HashMap kept in a ThreadLocal.
 * If the key object implements ContextProvider, the entries are stored
 * in the map returned by its getContext() instead.
 */

public class ContextCache
{
  // key types
  public static final int TYPE_ARCS_HEADER     = 16;
  public static final int TYPE_LOCALE_PROPERTY = 34;
  public static final int TYPE_TEMPLATE_CODE   = 39;
  
  // common type
  public static final int XSLT_CONTEXT     = 10001;
  public static final int XSLT_XDO_CONFIG  = 10002;
  public static final int XSLT_XDO_DOC     = 10003;

  public static final int DEFAULT_INIT_VALUE = 50;

  /**
   * Created lazily per thread on its first get(); clearing or removing entries empties the map but
   * leaves it bound to the thread.
   */
  private static final ThreadLocal<HashMap> _localPool = new ThreadLocal<HashMap>()
  {
    protected HashMap initialValue()
    {
      return new HashMap(16);
    }
  };

  /**
   * Shared by all threads, and read and incremented only inside the synchronized getUniqueID, so
   * the first suffix handed out is 10001.
   */
  private static int mSeqID = 10000; // statically increase numbers
  
  // attributes of context info
  public static final String XSLT_CONTEXT_INTERRUPT = "XSLT_CONTEXT_INTERRUPT";
  
  public static final void addContext(Object key, int type)
  {
    // Without a ctx argument a new empty Hashtable is stored, replacing any existing entry for the
    // same owner and type.
    addContext(key,type,new Hashtable(DEFAULT_INIT_VALUE));
  }

  public static final void addContext(Object key, int type, Object ctx)
  {
    if ((key != null) && (ctx != null))
    {
      getPool(key).put( makeKey(key,type), ctx);
    }
  }

  public static final Vector getAllContexts(Object key)
  {
    Vector list = new Vector(10);
    
    Iterator enu = getPool(key).keySet().iterator();
    String k,surfix = "_" + String.valueOf(key);
    while (enu.hasNext())
    {
      k = (String)enu.next();
      if (k.endsWith(surfix))
      {
        list.addElement( getPool(key).get(k));
      }
    }
    
    return list;
  }
  
  public static final int[] getAllKeyTypes(Object key)
  {
    Vector list = new Vector(10);
    
    Iterator enu = getPool(key).keySet().iterator();
    String k,surfix = "_" + String.valueOf(key);
    while (enu.hasNext())
    {
      k = (String)enu.next();
      if (k.endsWith(surfix))
      {
        try
        {
          // Takes the text before the first '_' as the type, e.g. key "16_1014848" yields 16; a
          // non-numeric prefix is skipped.
          Integer intValue = new Integer(k.substring(0,k.indexOf('_')));
          list.addElement(intValue);
        }
        catch(NumberFormatException e){}
      }
    }
    
    // Returns null rather than an empty array when no entry matches.
    if (list.size()== 0) return null;
    
    int[] keyTypes = new int[list.size()];
    Integer intValue = null;
    for (int i=0;i<list.size();i++)
    {
      intValue = (Integer)list.get(i);
      keyTypes[i] = intValue.intValue();
    }
    
    return keyTypes;
  }  
  
  public static final void removeAllContexts(Object key)
  {
    // For a plain owner this empties the whole per-thread map, entries of other owners included; a
    // ContextProvider's map is left untouched.
    if ( !(key instanceof ContextProvider))
    {
      getPool(key).clear();
    }
  }

  public static void printAll()
  {
    HashMap p = _localPool.get();
    if (p.size() > 0)
    {
      System.out.println("ContextCache.printAll: size=" + p.size());
      Object v;
      String simpleName;
      String k;
      Iterator enu = p.keySet().iterator();
      while (enu.hasNext())
      {
        k = (String)enu.next();
        v = p.get(k);
        simpleName = (v == null ? "null" : v.getClass().getSimpleName());
        System.out.println("ContextCache.printAll: key'" + k + "', value='" + simpleName);
      }
    }
    else
    {
      System.out.println("ContextCache.printAll: it is empty!");
    }
  }

  public static final void removeContext(Object key, int type)
  {
    if (key != null)
    {
      // Removing the XSLT_CONTEXT type goes to removeAllContexts instead of deleting a single
      // entry.
      if (type == XSLT_CONTEXT )
      {
        removeAllContexts(key);
      }
      else
      {
        getPool(key).remove(makeKey(key, type));
      }
    }
  }

  public static final Object getContext(Object key, int type)
  {
    if (key != null)
    {
      String k = makeKey(key, type);
      if (getPool(key).containsKey(k))
      {
        return getPool(key).get(k);
      }
    }
    return null;
  }

  public static final Object getContext(String key)
  {
    if (key != null)
    {
      // Expects an already composed key, as makeKey returns, and reads only the per-thread map,
      // never a ContextProvider's.
      return _localPool.get().get(key);
    }
    return null;
  }

  public static final String makeKey(Object key, int type)
  {
    StringBuffer sb = new StringBuffer( 20 );
    return sb.append(String.valueOf(type)).append('_').append(String.valueOf(key)).toString();
  }

  protected static final HashMap getPool(Object key)
  {
    if (key instanceof ContextProvider)
    {
      return ((ContextProvider)key).getContext();
    }
    else
    {
      return _localPool.get();
    }
  }
  
  /**
   * this method is a way to get a unique ID 
   * regarding to an instance of an object
   * 
   * the order : e.g. objID_NNNN
   */ 
  public static synchronized String getUniqueID(Object obj)
  {
    // E.g. identity hash 1014848 and counter 10001 give "1014848_10001"; the counter makes
    // repeated calls for one object return different IDs.
    String objID = String.valueOf( System.identityHashCode(obj)); 
    mSeqID++;
    return  objID + "_" + String.valueOf(mSeqID);
  }
    
}

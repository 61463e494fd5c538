package oracle.xdo.template.mobile.dms.dataset;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one instance of each text value of a data set, so repeated values (region names, codes)
 * are stored once.
 */
public class StringPool
{
  private final Map<String, String> mPool = new HashMap<String, String>();

  /**
   * Returns the first instance stored for equal text, so equal strings share one object. Null is
   * returned as is and never stored.
   */
  public String intern(String value)
  {
    if (value == null)
      return null;
    String pooled = mPool.get(value);
    if (pooled == null)
    {
      mPool.put(value, value);
      pooled = value;
    }
    return pooled;
  }

  public int size()
  {
    return mPool.size();
  }
}

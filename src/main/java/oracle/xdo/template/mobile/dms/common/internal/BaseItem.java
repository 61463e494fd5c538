/*
 * Keeps two sorted maps: setAttribute stores every named attribute in the full map and mirrors
 * those listed in IData.SUPPORTED_CSS_KEYS into the CSS map, removeAttribute drops a name from
 * both, and getNonCSSAttributes derives the rest from the full map.
 */
package oracle.xdo.template.mobile.dms.common.internal;

import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.mobile.dms.common.IData;


/**
 * An item's named attributes. Those whose names are supported CSS keys are also kept in a CSS
 * map (empty until the first one is set).
 */
public abstract class BaseItem implements Item
{
  private final Map<String, String> mAttributes = new TreeMap<String, String>();
  private final Map<String, String> mCSSAttributes = new TreeMap<String, String>();

  public String getAttribute(String name)
  {
    return mAttributes.get(name);
  }

  public void setAttribute(String name, String value)
  {
    // A null name is ignored; a null value is stored, since TreeMap allows null values.
    if (name == null)
      return;
    mAttributes.put(name, value);
    if (IData.SUPPORTED_CSS_KEYS.contains(name))
    {
      mCSSAttributes.put(name, value);
    }
  }

  public void removeAttribute(String name)
  {
    mAttributes.remove(name);
    mCSSAttributes.remove(name);
  }

  /**
   * Returns the live map; putting into it directly skips the CSS mirroring done by setAttribute.
   */
  public Map<String, String> getAttributes()
  {
    return mAttributes;
  }

  public Map<String, String> getCSSAttributes()
  {
    return mCSSAttributes;
  }

  /**
   * Built anew on each call, so the result is a copy that later attribute changes do not reach.
   */
  public Map<String, String> getNonCSSAttributes()
  {
    Map<String, String> others = new TreeMap<String, String>();
    for (Map.Entry<String, String> ent : mAttributes.entrySet())
      if (!IData.SUPPORTED_CSS_KEYS.contains(ent.getKey()))
        others.put(ent.getKey(), ent.getValue());
    return others;
  }

  public boolean hasAttribute()
  {
    return !mAttributes.isEmpty();
  }
}

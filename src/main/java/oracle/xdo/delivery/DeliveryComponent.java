/*
 * Holds a delivery object's properties in a Hashtable created on first write or getProperties
 * call. It reads them back as String, Boolean or Integer with lenient conversion and defaults.
 * Reads never create the table, writes skip nulls, and addProperties merges another table with or
 * without overwriting.
 */
package oracle.xdo.delivery;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Base of the delivery objects that hold a property table.
 */
public class DeliveryComponent implements PropertyHandler
{
  protected Hashtable mProps;

  public DeliveryComponent()
  {
  }

  public Hashtable getProperties()
  {
    // A component that never stores a property carries no table, and getProperty answers null for
    // it.
    if (mProps == null)
    {
      mProps = new Hashtable();
    }
    return mProps;
  }

  public Object getProperty(String pName)
  {
    if (mProps == null || pName == null)
    {
      return null;
    }
    return mProps.get(pName);
  }

  public String getStringProperty(String pName)
  {
    Object o = getProperty(pName);
    return o == null ? null : o.toString();
  }

  public boolean getBooleanProperty(String pName)
  {
    return getBooleanProperty(pName, false).booleanValue();
  }

  public Boolean getBooleanProperty(String pName, boolean pDefault)
  {
    Object o = getProperty(pName);
    // Accepts a Boolean or text that trims to true/false in any case, e.g. " TRUE " gives TRUE;
    // anything else, such as "yes", gives the default.
    if (o instanceof Boolean)
    {
      return (Boolean) o;
    }
    if (o != null)
    {
      String s = o.toString().trim();
      if (s.equalsIgnoreCase("true"))
      {
        return Boolean.TRUE;
      }
      if (s.equalsIgnoreCase("false"))
      {
        return Boolean.FALSE;
      }
    }
    return Boolean.valueOf(pDefault);
  }

  public Integer getIntegerProperty(String pName)
  {
    return getIntegerProperty(pName, -1);
  }

  public Integer getIntegerProperty(String pName, int pDefault)
  {
    Object o = getProperty(pName);
    if (o instanceof Integer)
    {
      return (Integer) o;
    }
    // Other numbers are truncated by intValue, e.g. 2.9 gives 2.
    if (o instanceof Number)
    {
      return Integer.valueOf(((Number) o).intValue());
    }
    if (o != null)
    {
      try
      {
        // Text is trimmed first, so " 25 " reads as 25; text that is no integer is logged at level
        // 5 and the default is returned.
        return Integer.valueOf(o.toString().trim());
      }
      catch (NumberFormatException e)
      {
        DeliveryUtil.log(this, "getIntegerProperty(): not an integer: " + pName + "=" + o, 5, mProps);
      }
    }
    return Integer.valueOf(pDefault);
  }

  public void addProperty(String pName, Object pValue)
  {
    // Hashtable rejects null keys and values, so such calls are dropped instead.
    if (pName == null || pValue == null)
    {
      return;
    }
    getProperties().put(pName, pValue);
  }

  public void removeProperty(String pName)
  {
    if (mProps != null && pName != null)
    {
      mProps.remove(pName);
    }
  }

  public void addProperties(Hashtable pProps)
  {
    addProperties(pProps, true);
  }

  /**
   * Copies every entry of the given table. With pOverwrite false an entry already set here is
   * kept, so server defaults do not replace a request's own values.
   */
  public void addProperties(Hashtable pProps, boolean pOverwrite)
  {
    if (pProps == null)
    {
      return;
    }
    Hashtable props = getProperties();
    for (Enumeration e = pProps.keys(); e.hasMoreElements(); )
    {
      Object key = e.nextElement();
      if (pOverwrite || !props.containsKey(key))
      {
        props.put(key, pProps.get(key));
      }
    }
  }

  /**
   * Returns the properties as text, one "name=value" per line, with passwords masked.
   */
  public String dumpProperties()
  {
    StringBuffer buf = new StringBuffer();
    if (mProps == null)
    {
      return "";
    }
    for (Enumeration e = mProps.keys(); e.hasMoreElements(); )
    {
      String key = String.valueOf(e.nextElement());
      Object val = mProps.get(key);
      // Each entry is preceded by a newline, so non-empty output starts with one. Order follows
      // Hashtable enumeration, not insertion, and e.g. PROXY_PASSWORD:String shows as *****.
      buf.append("\n").append(key).append("=");
      buf.append(key.indexOf("PASSWORD") != -1 ? "*****" : String.valueOf(val));
    }
    return buf.toString();
  }
}

package oracle.xdo.template.pdf.util;

import java.util.Vector;

/**
 *  A table of key/value pairs that keeps the order they were added in; keys may repeat.
 */
public class XDOTable
{
  private Vector mKeys;
  private Vector mValues;

  public XDOTable()
  {
    mKeys = new Vector();
    mValues = new Vector();
  }

  public void addFieldInfo(Object key, Object value)
  {
    mKeys.addElement(key);
    mValues.addElement(value);
  }

  public Vector getKeys()
  {
    return mKeys;
  }

  public Vector getValues()
  {
    return mValues;
  }

  public Object getKey(int index)
  {
    return mKeys.elementAt(index);
  }

  public Object getObject(int index)
  {
    return mValues.elementAt(index);
  }

  /**
   *  The value of the first entry with this key, null when there is none.
   */
  public Object getObject(Object key)
  {
    int i = mKeys.indexOf(key);
    return i < 0 ? null : mValues.elementAt(i);
  }

  public int size()
  {
    return mKeys.size();
  }
}

package oracle.xdo.template.pdf.util;

import java.util.Vector;

/**
 *  A table of key/value pairs that keeps the order they were added in; keys may repeat.
 */
public class XDOTable
{
  /**
   * Index i of mKeys pairs with index i of mValues; every change must touch both to keep them the
   * same length.
   */
  private Vector mKeys;
  private Vector mValues;

  public XDOTable()
  {
    mKeys = new Vector();
    mValues = new Vector();
  }

  /**
   *  A table over the two vectors, pair by pair (they are used, not copied).
   */
  public XDOTable(Vector keys, Vector values)
  {
    // Both vectors should be the same length, since size() counts keys only.
    mKeys = keys;
    mValues = values;
  }

  public XDOTable(int initialCapacity, int capacityIncrement)
  {
    mKeys = new Vector(initialCapacity, capacityIncrement);
    mValues = new Vector(initialCapacity, capacityIncrement);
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
    // Matches by equals; with repeated keys only the first entry is found.
    int i = mKeys.indexOf(key);
    return i < 0 ? null : mValues.elementAt(i);
  }

  public String getValue(int index)
  {
    return (String)mValues.elementAt(index);
  }

  /**
   *  The value of the first entry with this key, null when there is none.
   */
  public String getValue(Object key)
  {
    return (String)getObject(key);
  }

  public void set(int index, Object key, Object value)
  {
    // Replaces the pair at an existing index; an index at or past size() throws
    // ArrayIndexOutOfBoundsException.
    mKeys.setElementAt(key, index);
    mValues.setElementAt(value, index);
  }

  /**
   *  Remove the entry at index; the later entries move down by one.
   */
  public void removeCurrentData(int index)
  {
    mKeys.removeElementAt(index);
    mValues.removeElementAt(index);
  }

  public int size()
  {
    return mKeys.size();
  }
}

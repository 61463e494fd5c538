package oracle.xdo.common.util;

import java.util.Vector;

/**
 * A sparse vector indexed like an array that grows on demand: setAt() past
 * the end fills the gap with nulls, and reads outside the vector give null
 * instead of an exception.
 */
public class AutoExpandVector extends Vector
{
  /**
   * Sets the element at index, growing the vector when index is past its end.
   */
  public synchronized void setAt(int index, Object obj)
  {
    // For example, setAt(5, x) on a vector of size 2 gives size 6, with indexes 2 to 4 holding
    // null.
    if (index >= size())
      setSize(index + 1);
    set(index, obj);
  }

  /**
   * @return the element, or null when index is outside the vector
   */
  public synchronized Object get(int index)
  {
    // A negative index also gives null instead of an exception.
    return index >= 0 && index < size() ? super.get(index) : null;
  }

  /**
   * @return the element, or null when index is outside the vector
   */
  public synchronized Object elementAt(int index)
  {
    return index >= 0 && index < size() ? super.elementAt(index) : null;
  }

  /**
   * Drops the trailing nulls.
   */
  public synchronized void shrink()
  {
    int n = size();
    // For example, [a, null, b, null, null] becomes size 3. A vector holding only nulls becomes
    // empty.
    while (n > 0 && super.elementAt(n - 1) == null)
      n--;
    setSize(n);
  }

  /**
   * @return the first index holding an element, -1 when there is none
   */
  public synchronized int minIndex()
  {
    // Nulls are treated as holes, so a null element does not count as a held element.
    for (int i = 0; i < size(); i++)
      if (super.elementAt(i) != null)
        return i;
    return -1;
  }

  /**
   * @return the last index holding an element, -1 when there is none
   */
  public synchronized int maxIndex()
  {
    for (int i = size() - 1; i >= 0; i--)
      if (super.elementAt(i) != null)
        return i;
    return -1;
  }
}

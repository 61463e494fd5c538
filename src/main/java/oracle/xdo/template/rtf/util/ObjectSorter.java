package oracle.xdo.template.rtf.util;

import java.util.Collections;
import java.util.Vector;

/**
 * Sorts a Vector in place by a Comparable. The sort is stable: equal elements keep their order.
 */
public class ObjectSorter
{
  public static final void sort(Vector v, final Comparable c)
  {
    if (v == null || v.size() < 2)
    {
      return;
    }
    // Collections.sort is a stable merge sort that sorts the list in place, which gives the
    // ordering promised above.
    Collections.sort(v, (o1, o2) -> c.compare(o1, o2));
  }
}

/*
 * Checks that ObjectSorter.sort reorders a Vector in place and keeps equal elements in their input
 * order.
 */
package oracle.xdo.template.rtf.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class ObjectSorterTest
{
  @Test
  public void sortsInPlaceKeepingTheOrderOfEqualOnes()
  {
    Vector v = new Vector(Arrays.asList("ccc", "a", "bb", "b", "aaa", "c"));
    ObjectSorter.sort(v, new Comparable()
    {
      public int compare(Object o1, Object o2)
      {
        return ((String)o1).length() - ((String)o2).length();
      }
    });
    // Lengths 1, 2 and 3 are grouped, and within each group the input order stays: ccc before aaa.
    assertEquals(Arrays.asList("a", "b", "c", "bb", "ccc", "aaa"), v);
  }
}

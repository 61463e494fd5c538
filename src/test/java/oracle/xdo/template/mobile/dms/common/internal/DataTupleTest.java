/*
 * Sorts single-member DataTuple keys, one of them null, and expects the null key to sort first. It
 * should also print as [] and serialize its member as blank text.
 */
package oracle.xdo.template.mobile.dms.common.internal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Tuples of typed members, as group keys and list values.
 */
public class DataTupleTest
{
  @Test
  public void aNullMemberIsBlankAndSortsFirst()
  {
    List<DataTuple> keys = new ArrayList<DataTuple>(Arrays.asList(
      new DataTuple(2024), new DataTuple((Object) null), new DataTuple(2023)));
    Collections.sort(keys);
    assertEquals("[[], [2023], [2024]]", keys.toString());
    assertEquals("", keys.get(0).serializeAt(0));
  }
}

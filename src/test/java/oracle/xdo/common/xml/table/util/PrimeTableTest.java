package oracle.xdo.common.xml.table.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PrimeTableTest {
  /** The main's values: the next table prime; above the table, a number with no factor up to 7. */
  @Test
  public void primesOfMain() {
    // Input and expected value pairs. 41, 149 and 271 come back unchanged, and 0 and 1 give 2.
    int[][] cases = { {0, 2}, {1, 2}, {41, 41}, {42, 43}, {100, 101}, {141, 149}, {149, 149}, {271, 271}, {300, 331} };
    for (int[] c : cases)
      assertEquals("getPrime(" + c[0] + ")", c[1], PrimeTable.getPrime(c[0]));
  }
}

/*
 * Checks that cell references parse to zero-based column and row numbers, ignore "$" signs, and
 * format back, including ranges.
 */
package oracle.xdo.excel.xlsx;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CellRefTest {
  @Test
  public void referencesAreZeroBasedAndSkipDollars() {
    assertEquals(1, CellRef.colNo("B3"));
    assertEquals(2, CellRef.rowNo("B3"));
    // Columns A to Z are 0 to 25 and AA to ZZ are 26 to 701, so AAA is 702.
    assertEquals(702, CellRef.colNo("$AAA$10"));
    assertEquals(9, CellRef.rowNo("$AAA$10"));
    assertEquals("Z", CellRef.colString(25));
    assertEquals("AA", CellRef.colString(26));
    assertEquals("AAA10", CellRef.toString(702, 9));
    assertEquals("A1:C3", CellRange.rangeString(0, 0, 2, 2));
    assertEquals("$A$1:$AB$100", CellRange.absRangeString(0, 0, 27, 99));
  }
}

/*
 * Creates one page with a two-column body on an area tree over a NullGenerator, then takes columns
 * from the main reference area until none are left.
 */
package oracle.xdo.template.fo.area;

import static org.junit.Assert.*;

import org.junit.Test;

import oracle.xdo.generator.nullg.NullGenerator;
import oracle.xdo.template.fo.datatype.AreaRectangle;

public class MainReferenceAreaTest
{
  @Test
  public void columnsAreHandedOutSideBySideThenTheBodyIsFull()
  {
    AreaTree tree = new AreaTree(new NullGenerator(), null);
    // The body rectangle is 180000 wide, with 2 columns and a 20000 gap.
    PageArea page = tree.newPage(200000, 300000, 0, 0, 0, 0,
                                 new AreaRectangle(10000, 20000, 180000, 260000), (byte) 2, 20000, null);
    MainReferenceArea main = page.mBody.getMainReferenceArea((byte) 2, 20000);
    BlockArea col1 = main.getNextArea(false);
    BlockArea col2 = main.getNextArea(false);
    assertNotNull(col2);
    assertNotSame(col1, col2);
    // Each column is (180000 - 20000) / 2 = 80000 wide, and the second column's x, 100000, equals
    // that 80000 width plus the 20000 gap.
    assertEquals(80000, col1.mCombinedRect.getContentWidth());
    assertEquals(100000, col2.mCombinedRect.getAreaX());
    // A third request returns null, because both columns have been handed out and no further
    // column remains.
    assertNull(main.getNextArea(false));
    assertFalse(main.hasMoreColumn());
  }
}

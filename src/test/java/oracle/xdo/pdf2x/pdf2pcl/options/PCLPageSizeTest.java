/*
 * Checks that a page size named after a paper equals one built from the same box, with equal hash
 * codes, and that a different paper or a rotation breaks equality. For Letter, the printable
 * height is 792 − 768 = 24 points less than the page height.
 */
package oracle.xdo.pdf2x.pdf2pcl.options;

import static org.junit.Assert.*;

import org.junit.Test;

public class PCLPageSizeTest
{
  @Test
  public void namedSizeEqualsBoxAndRotationCounts()
  {
    PCLPageSize letter = new PCLPageSize("Letter");
    PCLPageSize box = new PCLPageSize(0, 0, 612, 792);
    assertEquals(612.0, letter.getWidth(), 0);
    assertEquals(768.0, letter.getPrintableHeight(), 0);
    assertEquals(letter, box);
    assertEquals(letter.hashCode(), box.hashCode());
    assertFalse(new PCLPageSize("A4").equals(letter));
    box.setRotate(90);
    assertFalse(letter.equals(box));
  }

  @Test(expected = IllegalArgumentException.class)
  public void unknownNameIsRefused()
  {
    new PCLPageSize("NoSuchPaper");
  }
}

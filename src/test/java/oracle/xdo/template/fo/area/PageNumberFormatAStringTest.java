/*
 * Checks letter page numbering past one and two letters, in both cases.
 */
package oracle.xdo.template.fo.area;

import static org.junit.Assert.*;

import org.junit.Test;

public class PageNumberFormatAStringTest
{
  @Test
  public void letterFormatCountsPastTwoLetters()
  {
    // Letters count in base 26 with no zero: 26 is Z, 27 is AA, 702 = 26*26 + 26 is ZZ, and 1378 =
    // 676 + 26*26 + 26 is AZZ.
    String[][] cases = { {"1", "A"}, {"26", "Z"}, {"27", "AA"}, {"702", "ZZ"}, {"703", "AAA"},
                         {"1378", "AZZ"}, {"1379", "BAA"}, {"18278", "ZZZ"}, {"18279", "AAAA"} };
    for (String[] c : cases)
      assertEquals(c[0], c[1], PageNumber.formatString(c[0], "A"));
    assertEquals("azz", PageNumber.formatString("1378", "a"));
  }
}

/*
 * Checks PageNumber.formatString for roman, letter, zero-padded and missing formats.
 */
package oracle.xdo.template.fo.area;

import static org.junit.Assert.*;

import org.junit.Test;

public class PageNumberTest
{
  @Test
  public void formatsPageNumbersAsLettersRomanPaddedOrPattern()
  {
    assertEquals("XIV", PageNumber.formatString("14", "I"));
    assertEquals("xiv", PageNumber.formatString("14", "i"));
    assertEquals("AB", PageNumber.formatString("28", "A"));
    assertEquals("z", PageNumber.formatString("26", "a"));
    // The number of digits in the pattern sets the width: "01" pads 3 to 03, and "000" pads 7 to
    // 007.
    assertEquals("03", PageNumber.formatString("3", "01"));
    assertEquals("007", PageNumber.formatString("7", "000"));
    // A negative number stays in decimal even under a roman format, and a null format returns the
    // digits unchanged.
    assertEquals("-5", PageNumber.formatString("-5", "I"));
    assertEquals("12", PageNumber.formatString("12", null));
  }
}

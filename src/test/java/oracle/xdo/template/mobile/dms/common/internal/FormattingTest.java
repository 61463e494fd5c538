package oracle.xdo.template.mobile.dms.common.internal;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Date and number values formatted by masks, as the data fields of a template format them.
 */
public class FormattingTest
{
  static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
  /**
   * New York is 5 hours behind UTC at this instant, so 18:07 shows as 13:07.
   */
  static final String VALUE = "2024-03-05T18:07:09.000Z";

  static String date(String mask, String style, Locale locale, TimeZone tz)
  {
    return new DMSDateFormatter(mask, style, locale, tz).apply(VALUE);
  }

  @Test
  public void formatsDatesByMask()
  {
    assertEquals("05-MAR-2024 13:07:09", date("DD-MON-YYYY HH24:MI:SS", "oracle", Locale.US, NEW_YORK));
    // FM drops the padding: the day is "5" and the month name has no trailing blanks.
    assertEquals("March 5, 2024", date("FMMonth DD, YYYY", "oracle", Locale.US, NEW_YORK));
    // Day names follow the locale, and FM also drops the leading zeros of DD and MM.
    assertEquals("mardi 5/3", date("FMday DD/MM", "oracle", Locale.FRANCE, NEW_YORK));
    // In this style mm next to h means minutes, and am/pm selects a 12-hour clock.
    assertEquals("Mar 05, 2024 1:07 PM", date("MMM dd, yyyy h:mm am/pm", "ms", Locale.US, NEW_YORK));
    // SHORT uses the locale's short date style.
    assertEquals("3/5/24", date("SHORT", "oracle", Locale.US, NEW_YORK));
    // without a time zone of its own the value's zone is kept
    assertEquals("05/03/2024 18:07", date("DD/MM/YYYY HH24:MI", "oracle", Locale.FRANCE, null));
    // a mask that cannot be read gives no text
    assertEquals("", date("DD-QQ-ZZ", "oracle", Locale.US, NEW_YORK));
    assertEquals("", date("yyyy-MM-dd qqq", "ms", Locale.US, NEW_YORK));
  }

  static String number(String mask, String style, String value)
  {
    return new DMSNumberFormatter(mask, style, Locale.US).apply(value);
  }

  @Test
  public void formatsNumbersByMask()
  {
    // Without FM a leading space is kept for the sign.
    assertEquals(" 1,234.50", number("9,999.99", "oracle", "1234.5"));
    assertEquals("1,234.5", number("FM9,999.99", "oracle", "1234.5"));
    assertEquals("-$1,234.57", number("FM$9,990.00", "oracle", "-1234.567"));
    // A leading 0 pads with zeros to 4 digits, still after the sign space.
    assertEquals(" 0005", number("0999", "oracle", "5"));
    // PR wraps a negative number in angle brackets instead of a minus.
    assertEquals("<12>", number("FM999PR", "oracle", "-12"));
    assertEquals(" 1.23E+04", number("9.99EEEE", "oracle", "12345"));
    // 12345 does not fit three digits, so the result is all #: one per digit plus the sign
    // position.
    assertEquals("####", number("999", "oracle", "12345"));
    // The part after ";" formats negative values, here without a minus sign.
    assertEquals("(1,234)", number("#,##0;(#,##0)", "ms", "-1234"));
    // % multiplies by 100: 0.256 becomes 25.6%.
    assertEquals("25.6%", number("0.0%", "ms", "0.256"));
    // text that is no number, and masks that cannot be read, leave the value as it is
    assertEquals("n/a", number("9,999.99", "oracle", "n/a"));
    assertEquals("5", number("99X9", "oracle", "5"));
    assertEquals("5", number("#.#.#", "ms", "5"));
  }

  @Test
  public void spreadsheetFormattersKeepTheValue()
  {
    // Spreadsheet formatters ignore the mask and give the cell a raw value: the number without its
    // trailing zero, and the date as local time in the zone with no offset.
    assertEquals("1234.5", new XLSXNumberFormatter("9,999.99", "oracle", Locale.US).apply("1234.50"));
    assertEquals("2024-03-05T13:07:09",
                 new XLSXDateFormatter("DD/MM/YYYY", "oracle", Locale.US, NEW_YORK).apply(VALUE));
  }
}

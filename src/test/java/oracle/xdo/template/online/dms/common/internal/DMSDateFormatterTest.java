package oracle.xdo.template.online.dms.common.internal;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Dates of the data (xsd:dateTime) shown with MS-style and Oracle-style masks in the reader's
 * locale and time zone.
 */
public class DMSDateFormatterTest
{
  static final TimeZone NY = TimeZone.getTimeZone("America/New_York");
  static final String VALUE = "2024-03-05T23:30:00Z";

  @Test
  public void formatsWithMsAndOracleMasksInTheUsersZone()
  {
    // 23:30Z is still 5 March in UTC, and in New York it is 18:30 on the same day, so every date
    // below shows the 5th.
    assertEquals("Mar 05, 2024", new DMSDateFormatter("MMM dd, yyyy", "ms", Locale.US, TimeZone.getTimeZone("UTC")).apply(VALUE));
    // the same instant is 6:30 PM in New York
    assertEquals("6:30 PM", new DMSDateFormatter("h:mm am/pm", "ms", Locale.US, NY).apply(VALUE));
    // The German locale supplies the month name. The MS-style mask is the same kind as in English.
    assertEquals("05. März 2024", new DMSDateFormatter("dd. MMMM yyyy", "ms", Locale.GERMANY, NY).apply(VALUE));
    assertEquals("05-MAR-2024", new DMSDateFormatter("DD-MON-YYYY", "oracle", Locale.US, NY).apply(VALUE));
    // a predefined Oracle style takes the locale's pattern
    assertEquals("March 5, 2024", new DMSDateFormatter("LONG", "oracle", Locale.US, NY).apply(VALUE));
    // Only the Oracle date tokens are rewritten (YYYY, MON, DD). The time part passes through as
    // written.
    assertEquals("yyyy-MMM-dd h:mm am/pm", DMSDateFormatter.convertMSDateMask("YYYY-MON-DD h:mm am/pm"));
  }

  @Test
  public void ignoringTheUsersZoneKeepsTheValuesZoneAndBadValuesGiveNothing()
  {
    DMSDateFormatter f = new DMSDateFormatter("h:mm am/pm", "ms", Locale.US, NY);
    // With the user zone ignored, 23:30+01:00 stays 11:30 PM rather than becoming 5:30 PM in New
    // York.
    f.setIgnoreUserTimezone(true);
    assertEquals("11:30 PM", f.apply("2024-03-05T23:30:00+01:00"));
    // A value that does not parse gives an empty string, not an exception.
    assertEquals("", new DMSDateFormatter("MMM dd, yyyy", "ms", Locale.US, NY).apply("not a date"));
  }
}

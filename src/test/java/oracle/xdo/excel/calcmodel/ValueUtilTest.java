/*
 * Checks conversions between Java dates and spreadsheet serial numbers, where the whole part
 * counts days in the 1900 system and the fraction is the time of day; dates come from the default
 * zone, so the expected serials are local wall-clock values.
 */
package oracle.xdo.excel.calcmodel;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;

public class ValueUtilTest {
  private static Date local(int y, int m, int d, int h) {
    return new GregorianCalendar(y, m - 1, d, h, 0).getTime();
  }

  /** serial numbers as Excel counts them, with the nonexistent 1900-02-29 as day 60 */
  @Test
  public void serialDatesFollowThe1900System() {
    assertEquals(45306.5, ValueUtil.dateToDouble(local(2024, 1, 15, 12)), 1e-9);
    // Six hours is 6/24 = 0.25 of a day, added to day 1.
    assertEquals(1.25, ValueUtil.dateToDouble(local(1900, 1, 1, 6)), 1e-9);
    assertEquals(59.0, ValueUtil.dateToDouble(local(1900, 2, 28, 0)), 1e-9);
    assertEquals(61.0, ValueUtil.dateToDouble(local(1900, 3, 1, 0)), 1e-9);

    assertEquals(local(2024, 1, 15, 18), ValueUtil.doubleToDate(45306.75));
    assertEquals(local(1900, 2, 28, 0), ValueUtil.doubleToDate(59));
    assertEquals(local(1900, 3, 1, 0), ValueUtil.doubleToDate(61));

    // the calendar's own zone gives the local time that is written
    Calendar tokyo = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
    tokyo.setTimeInMillis(0);
    // Epoch millisecond 0 is 09:00 in Tokyo (UTC+9), so the fraction is 9/24 = 0.375 on day 25569.
    assertEquals(25569.375, ValueUtil.calendarToDouble(tokyo), 1e-9);
  }
}

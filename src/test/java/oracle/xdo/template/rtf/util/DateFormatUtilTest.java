package oracle.xdo.template.rtf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateFormatUtilTest
{
  @Test
  public void revisionDatesOfRtf()
  {
    // DTTM of Tuesday 2006-03-14 09:05: minute, hour, day, month, year - 1900, weekday
    int dttm = 5 | (9 << 6) | (14 << 11) | (3 << 16) | (106 << 20) | (2 << 29);
    // Bit layout: minute 0-5, hour 6-10, day 11-15, month 16-19, year 20-28, weekday 29-31; 106 +
    // 1900 gives 2006.
    assertEquals("2006-03-14T09:05:00", DateFormatUtil.dateToXSDString(DateFormatUtil.dttmToDate(dttm)));
    // last minute of a year
    dttm = 59 | (23 << 6) | (31 << 11) | (12 << 16) | (99 << 20);
    // The weekday field is left zero here, and the date still decodes.
    assertEquals("1999-12-31T23:59:00", DateFormatUtil.dateToXSDString(DateFormatUtil.dttmToDate(dttm)));
    // no date
    assertNull(DateFormatUtil.dttmToDate(0));
    assertEquals("", DateFormatUtil.dateToXSDString(null));
  }
}

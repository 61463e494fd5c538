package oracle.xdo.template.rtf.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date conversions of the RTF reader: RTF DTTM values (revision dates) to dates, and dates to
 * the xsd:dateTime text written into the FO.
 */
public class DateFormatUtil
{
  /**
   * Decodes an RTF DTTM value. Its bit fields, from the lowest: minute (6 bits), hour (5), day
   * of month (5), month (4), year - 1900 (9), day of week (3, not needed here). A zero value
   * (no date) gives null.
   */
  public static final Date dttmToDate(int dttm)
  {
    if (dttm == 0)
    {
      return null;
    }
    // For example, 111374917 has minute 5, hour 9, day 14, month 3 and year field 106.
    int minute = dttm & 0x3f;
    int hour = (dttm >>> 6) & 0x1f;
    int day = (dttm >>> 11) & 0x1f;
    int month = (dttm >>> 16) & 0x0f;
    int year = ((dttm >>> 20) & 0x1ff) + 1900;

    Calendar cal = Calendar.getInstance();
    // clear() drops the current milliseconds, which set() below would otherwise keep.
    cal.clear();
    // Calendar months are 0-based and DTTM months are 1-based, so DTTM month 3 becomes 2.
    cal.set(year, month - 1, day, hour, minute, 0);
    return cal.getTime();
  }

  /**
   * The date as xsd:dateTime without a zone, e.g. 2006-03-14T09:05:00; null gives "".
   */
  public static final String dateToXSDString(Date date)
  {
    if (date == null)
    {
      return "";
    }
    // A new format is made on each call because SimpleDateFormat is not thread-safe. The default
    // time zone applies.
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
  }
}

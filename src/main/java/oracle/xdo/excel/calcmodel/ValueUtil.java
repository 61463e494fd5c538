package oracle.xdo.excel.calcmodel;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * Conversions between dates and Excel serial numbers in the 1900 date system. Day 1 is
 * 1900-01-01 and, as in Excel, day 60 is the nonexistent 1900-02-29, so serials from 61
 * (1900-03-01) on are one more than the days since 1899-12-31. The fraction is the time of day.
 */
public class ValueUtil {
  /**
   * Days from this base equal serials from 61 on. For example, 1900-03-01 is 61 days later and
   * 1900-01-01 is 2 days later, which minus one gives serial 1.
   */
  private static final LocalDate BASE = LocalDate.of(1899, 12, 30);
  private static final double MILLIS_PER_DAY = 86400000d;

  /**
   * The serial number of the date's local time in the default time zone.
   */
  public static double dateToDouble(Date date) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return calendarToDouble(cal);
  }

  /**
   * The serial number of the calendar's local date and time (in the calendar's own time zone).
   */
  public static double calendarToDouble(Calendar cal) {
    LocalDate day = LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
                                 cal.get(Calendar.DAY_OF_MONTH));
    long days = ChronoUnit.DAYS.between(BASE, day);
    // before 1900-03-01 Excel counts one day less (no 1900-02-29 in between)
    if (days < 61)
      days--;
    long millis = ((cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60L
                   + cal.get(Calendar.SECOND)) * 1000L + cal.get(Calendar.MILLISECOND);
    return days + millis / MILLIS_PER_DAY;
  }

  /**
   * The date (in the default time zone) of a serial number. Day 60 gives 1900-03-01.
   */
  public static Date doubleToDate(double value) {
    // floor keeps the fraction non-negative for negative serials.
    long days = (long)Math.floor(value);
    // A fraction that rounds up to a full day rolls over into the next day.
    long millis = Math.round((value - days) * MILLIS_PER_DAY);
    // Undoes the one-day shift, so serials 60 and 61 both give 1900-03-01.
    if (days < 61)
      days++;
    LocalDateTime t = BASE.atStartOfDay().plusDays(days).plus(millis, ChronoUnit.MILLIS);
    Calendar cal = Calendar.getInstance();
    // Clears the current time that getInstance set, including milliseconds.
    cal.clear();
    cal.set(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth(), t.getHour(), t.getMinute(),
            t.getSecond());
    cal.set(Calendar.MILLISECOND, t.getNano() / 1000000);
    return cal.getTime();
  }
}

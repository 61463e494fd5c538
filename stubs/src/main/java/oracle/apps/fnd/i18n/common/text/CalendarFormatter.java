/*
 * Stand-in for the outside class oracle.apps.fnd.i18n.common.text.CalendarFormatter, written from
 * its callers (the data-model date formatters): getInstance(TimeZone, Locale) and format(Date, int).
 */
package oracle.apps.fnd.i18n.common.text;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats dates in one of the named styles of CalendarResourceAccessor, in a time zone and locale.
 */
public class CalendarFormatter
{
  private final DateFormatter mFormatter;

  private CalendarFormatter(TimeZone tz, Locale locale)
  {
    mFormatter = DateFormatter.getInstance(tz, locale);
  }

  public static CalendarFormatter getInstance(TimeZone tz, Locale locale)
  {
    return new CalendarFormatter(tz, locale);
  }

  public String format(Date date, int type)
  {
    return mFormatter.format(date, type);
  }
}

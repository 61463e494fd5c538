/*
 * Stand-in for the outside class oracle.apps.fnd.i18n.common.text.resources.CalendarResourceAccessor,
 * written from its callers (the data-model date formatters): the one member they call.
 */
package oracle.apps.fnd.i18n.common.text.resources;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The locale's date and time patterns for the named styles: 10, 11, 12 are the short, medium
 * and long date; 20, 21, 22 the same with the time; 30, 31, 32 also with the time zone; 17 is the
 * time alone.
 */
public class CalendarResourceAccessor
{
  public static final int SHORT = 10, MEDIUM = 11, LONG = 12, TIME = 17;
  public static final int SHORT_TIME = 20, MEDIUM_TIME = 21, LONG_TIME = 22;
  public static final int SHORT_TIME_TZ = 30, MEDIUM_TIME_TZ = 31, LONG_TIME_TZ = 32;

  private CalendarResourceAccessor()
  {
  }

  private static int style(int type)
  {
    switch (type % 10)
    {
      case 0: return DateFormat.SHORT;
      case 1: return DateFormat.MEDIUM;
      case 2: return DateFormat.LONG;
      default: throw new IllegalArgumentException("Unknown date style " + type);
    }
  }

  /** Returns a SimpleDateFormat pattern. */
  public static String getDateTimeFormatMask(int type, Locale locale)
  {
    Locale loc = locale != null ? locale : Locale.getDefault();
    DateFormat df;
    if (type == TIME)
      df = DateFormat.getTimeInstance(DateFormat.MEDIUM, loc);
    else if (type >= SHORT && type <= LONG)
      df = DateFormat.getDateInstance(style(type), loc);
    else if (type >= SHORT_TIME && type <= LONG_TIME_TZ && type % 10 <= 2 && type / 10 != 1)
      df = DateFormat.getDateTimeInstance(style(type), style(type), loc);
    else
      throw new IllegalArgumentException("Unknown date style " + type);
    String pattern = ((SimpleDateFormat) df).toPattern();
    if (type >= SHORT_TIME_TZ && !pattern.contains("z"))
      pattern += " z";
    return pattern;
  }
}

/*
 * Stand-in for the outside class oracle.apps.fnd.i18n.common.text.DateFormatter, written from its
 * callers (the data-model date formatters): getInstance(Locale), getInstance(TimeZone, Locale),
 * setTimeZone, format(Date, int) and format(Date, int, String, int).
 */
package oracle.apps.fnd.i18n.common.text;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import oracle.apps.fnd.i18n.common.text.resources.CalendarResourceAccessor;

/**
 * Formats dates in a time zone and locale, either in a named style (see CalendarResourceAccessor)
 * or by a mask. The mask kinds: ORACLE_MASK (database style, e.g. DD-MON-YYYY HH24:MI:SS, with FM,
 * quoted text and case-following names) and JAVA_MASK (SimpleDateFormat patterns, where am/pm
 * stands for the marker). A mask that cannot be read throws IllegalArgumentException.
 */
public class DateFormatter
{
  public static final int JAVA_MASK = 7;
  public static final int ORACLE_MASK = 9;

  private final Locale mLocale;
  private TimeZone mTimeZone;

  private DateFormatter(TimeZone tz, Locale locale)
  {
    mLocale = locale != null ? locale : Locale.getDefault();
    mTimeZone = tz != null ? tz : TimeZone.getDefault();
  }

  public static DateFormatter getInstance(Locale locale)
  {
    return new DateFormatter(TimeZone.getDefault(), locale);
  }

  public static DateFormatter getInstance(TimeZone tz, Locale locale)
  {
    return new DateFormatter(tz, locale);
  }

  public void setTimeZone(TimeZone tz)
  {
    mTimeZone = tz;
  }

  public TimeZone getTimeZone()
  {
    return mTimeZone;
  }

  /** Formats in a named style. */
  public String format(Date date, int type)
  {
    return javaFormat(date, CalendarResourceAccessor.getDateTimeFormatMask(type, mLocale));
  }

  /**
   * Formats by a mask of the given kind; the style type is not used when a mask is given.
   */
  public String format(Date date, int type, String mask, int maskType)
  {
    if (mask == null || mask.length() == 0)
      return format(date, type);
    if (maskType == ORACLE_MASK)
      return oracleFormat(date, mask);
    return javaFormat(date, mask.replace("am/pm", "a").replace("AM/PM", "a"));
  }

  private String javaFormat(Date date, String pattern)
  {
    SimpleDateFormat fmt = new SimpleDateFormat(pattern, mLocale);
    fmt.setTimeZone(mTimeZone);
    return fmt.format(date);
  }

  private static final String[] TOKENS = {
    "SSSSS", "SYYYY", "MONTH", "YYYY", "RRRR", "HH24", "HH12", "A.M.", "P.M.", "YYY", "DDD", "DAY", "MON",
    "TZR", "TZD", "TZH", "TZM", "FF", "YY", "RR", "MM", "DD", "DY", "HH", "MI", "SS", "AM", "PM", "WW",
    "IW", "FM", "Y", "D", "Q", "W" };

  /** Formats by a database-style mask; names follow the case the mask is written in. */
  private String oracleFormat(Date date, String mask)
  {
    Calendar cal = Calendar.getInstance(mTimeZone, mLocale);
    cal.setTime(date);
    DateFormatSymbols sym = DateFormatSymbols.getInstance(mLocale);
    StringBuilder out = new StringBuilder();
    boolean fill = true;
    int len = mask.length();
    int i = 0;
    while (i < len)
    {
      char c = mask.charAt(i);
      if (c == '"')
      {
        int end = mask.indexOf('"', i + 1);
        if (end < 0)
          throw new IllegalArgumentException("Unclosed quote in date format mask: " + mask);
        out.append(mask, i + 1, end);
        i = end + 1;
        continue;
      }
      if (!Character.isLetter(c))
      {
        if (Character.isDigit(c))
          throw new IllegalArgumentException("Invalid date format mask: " + mask);
        out.append(c);
        i++;
        continue;
      }
      String token = null;
      for (String t : TOKENS)
      {
        if (mask.regionMatches(true, i, t, 0, t.length()))
        {
          token = t;
          break;
        }
      }
      if (token == null)
        throw new IllegalArgumentException("Invalid date format mask: " + mask);
      String written = mask.substring(i, i + token.length());
      i += token.length();
      if (token.equals("FF"))
      {
        int digits = 3;
        if (i < len && Character.isDigit(mask.charAt(i)))
          digits = mask.charAt(i++) - '0';
        String ms = String.format("%03d", cal.get(Calendar.MILLISECOND)) + "000000";
        out.append(ms, 0, Math.max(1, digits));
        continue;
      }
      if (token.equals("FM"))
      {
        fill = !fill;
        continue;
      }
      out.append(element(token, written, cal, sym, fill));
    }
    return out.toString();
  }

  private static String num(int v, int width, boolean fill)
  {
    String s = String.valueOf(v);
    if (!fill)
      return s;
    StringBuilder sb = new StringBuilder();
    for (int k = s.length(); k < width; k++)
      sb.append('0');
    return sb.append(s).toString();
  }

  /** Upper case mask gives upper case text, a capital first letter gives capitalized text. */
  private String cased(String value, String written, String[] all, boolean fill)
  {
    String v;
    if (written.equals(written.toUpperCase(Locale.ENGLISH)))
      v = value.toUpperCase(mLocale);
    else if (Character.isUpperCase(written.charAt(0)))
      v = value.isEmpty() ? value : value.substring(0, 1).toUpperCase(mLocale) + value.substring(1).toLowerCase(mLocale);
    else
      v = value.toLowerCase(mLocale);
    if (fill && all != null)
    {
      int max = 0;
      for (String s : all)
        max = Math.max(max, s.length());
      StringBuilder sb = new StringBuilder(v);
      while (sb.length() < max)
        sb.append(' ');
      v = sb.toString();
    }
    return v;
  }

  private String element(String token, String written, Calendar cal, DateFormatSymbols sym, boolean fill)
  {
    int year = cal.get(Calendar.YEAR);
    int hour = cal.get(Calendar.HOUR_OF_DAY);
    switch (token)
    {
      case "SYYYY":
      case "YYYY":
      case "RRRR": return num(year, 4, fill);
      case "YYY": return num(year % 1000, 3, fill);
      case "YY":
      case "RR": return num(year % 100, 2, fill);
      case "Y": return String.valueOf(year % 10);
      case "MM": return num(cal.get(Calendar.MONTH) + 1, 2, fill);
      case "MONTH": return cased(sym.getMonths()[cal.get(Calendar.MONTH)], written, sym.getMonths(), fill);
      case "MON": return cased(sym.getShortMonths()[cal.get(Calendar.MONTH)], written, null, fill);
      case "DDD": return num(cal.get(Calendar.DAY_OF_YEAR), 3, fill);
      case "DD": return num(cal.get(Calendar.DAY_OF_MONTH), 2, fill);
      case "D": return String.valueOf(cal.get(Calendar.DAY_OF_WEEK));
      case "DAY": return cased(sym.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)], written, sym.getWeekdays(), fill);
      case "DY": return cased(sym.getShortWeekdays()[cal.get(Calendar.DAY_OF_WEEK)], written, null, fill);
      case "HH24": return num(hour, 2, fill);
      case "HH":
      case "HH12": return num(hour % 12 == 0 ? 12 : hour % 12, 2, fill);
      case "MI": return num(cal.get(Calendar.MINUTE), 2, fill);
      case "SS": return num(cal.get(Calendar.SECOND), 2, fill);
      case "SSSSS": return num(hour * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND), 5, fill);
      case "AM":
      case "PM": return cased(sym.getAmPmStrings()[cal.get(Calendar.AM_PM)], written, null, false);
      case "A.M.":
      case "P.M.":
      {
        String m = sym.getAmPmStrings()[cal.get(Calendar.AM_PM)];
        return cased(m.length() == 2 ? m.charAt(0) + "." + m.charAt(1) + "." : m, written, null, false);
      }
      case "Q": return String.valueOf(cal.get(Calendar.MONTH) / 3 + 1);
      case "WW": return num((cal.get(Calendar.DAY_OF_YEAR) - 1) / 7 + 1, 2, fill);
      case "W": return String.valueOf((cal.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1);
      case "IW": return num(isoWeek(cal), 2, fill);
      case "TZR": return mTimeZone.getID();
      case "TZD": return mTimeZone.getDisplayName(mTimeZone.inDaylightTime(cal.getTime()), TimeZone.SHORT, mLocale);
      case "TZH":
      {
        int off = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
        return (off < 0 ? "-" : "+") + num(Math.abs(off) / 60, 2, true);
      }
      case "TZM":
      {
        int off = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000;
        return num(Math.abs(off) % 60, 2, true);
      }
      default: throw new IllegalArgumentException("Invalid date format element: " + written);
    }
  }

  private static int isoWeek(Calendar cal)
  {
    Calendar c = (Calendar) cal.clone();
    c.setMinimalDaysInFirstWeek(4);
    c.setFirstDayOfWeek(Calendar.MONDAY);
    return c.get(Calendar.WEEK_OF_YEAR);
  }
}

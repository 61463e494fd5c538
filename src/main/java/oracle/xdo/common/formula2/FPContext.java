package oracle.xdo.common.formula2;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The locale and time zone a formula is computed in (case mapping, number and date text, dates).
 */
public interface FPContext
{
  public Locale getLocale();

  /**
   * Sets the calendar for YEAR, MONTH, DAY, TODAY and DATE.
   */
  public TimeZone getTimeZone();
}

/*
 * Holds a fixed locale and time zone given at construction, which the FPContext getters return
 * unchanged.
 */
package oracle.xdo.common.formula2.impl;

import java.util.Locale;
import java.util.TimeZone;

import oracle.xdo.common.formula2.FPContext;

public class DefaultContext implements FPContext
{
  private final Locale mLocale;
  private final TimeZone mTimeZone;

  /**
   * Either argument is stored as given, null included.
   */
  public DefaultContext(Locale locale, TimeZone tz)
  {
    mLocale = locale;
    mTimeZone = tz;
  }

  public Locale getLocale()
  {
    return mLocale;
  }

  public TimeZone getTimeZone()
  {
    return mTimeZone;
  }
}

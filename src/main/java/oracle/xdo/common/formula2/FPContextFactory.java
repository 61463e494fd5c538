package oracle.xdo.common.formula2;

import java.util.Locale;
import java.util.TimeZone;

import oracle.xdo.common.formula2.impl.DefaultContext;

public class FPContextFactory
{
  /**
   * @param locale a locale such as "en_US" or "en-US"; null takes the default locale
   * @param tzId a time zone id such as "UTC"; null takes the default time zone
   */
  public static FPContext createDefaultContext(String locale, String tzId)
  {
    Locale loc = Locale.getDefault();
    // Underscores become hyphens, so "en_US" parses as "en-US". An empty string keeps the default.
    if (locale != null && locale.length() > 0)
      loc = Locale.forLanguageTag(locale.replace('_', '-'));
    // An unknown id gives GMT rather than an error.
    TimeZone tz = (tzId == null) ? TimeZone.getDefault() : TimeZone.getTimeZone(tzId);
    return new DefaultContext(loc, tz);
  }
}

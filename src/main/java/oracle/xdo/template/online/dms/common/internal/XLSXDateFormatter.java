package oracle.xdo.template.online.dms.common.internal;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

/**
 * The date formatter for spreadsheet output: the cell gets the date itself as
 * yyyy-MM-dd'T'HH:mm:ss in the report's time zone (or the value's own zone when the user time zone
 * is ignored), and the mask stays with the cell's format.
 */
public class XLSXDateFormatter extends DMSDateFormatter
{
  private final TimeZone mReportTimeZone;
  private boolean bIgnoreZone = false;

  public XLSXDateFormatter(String formatMask, String formatStyle, Locale locale, TimeZone tz)
  {
    super(formatMask, formatStyle, locale, tz);
    mReportTimeZone = tz;
  }

  @Override
  public void setIgnoreUserTimezone(Boolean control)
  {
    super.setIgnoreUserTimezone(control);
    bIgnoreZone = control;
  }

  @Override
  public String apply(String sValue)
  {
    if (sValue == null || sValue.length() == 0)
      return "";
    try
    {
      Calendar cal = DatatypeConverter.parseDateTime(sValue);
      // A new formatter each call, because SimpleDateFormat keeps state and is not thread-safe.
      SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
      // The value's own parsed zone is used when the user time zone is ignored or no report zone
      // was given; otherwise the report zone is used.
      fmt.setTimeZone(bIgnoreZone || mReportTimeZone == null ? cal.getTimeZone() : mReportTimeZone);
      // Set only when the value parsed.
      mAppliedTime = cal.getTimeInMillis();
      return fmt.format(cal.getTime());
    }
    catch (IllegalArgumentException e)
    {
      sLog.severe("Illegal Date String: " + sValue);
      return "";
    }
  }
}

package oracle.xdo.template.rtf.util;

/**
 * The XPath expression that sets up the formatter context of a generated stylesheet from its
 * global _XDO parameters (locale, time zone, calendar, date format overrides, currency masks,
 * number separators).
 */
public class XDOFormatterUtil
{
  public static final String getInitFormatterExpression()
  {
    StringBuffer sb = new StringBuffer(100);
    // This gives xdoxslt:set_xslt_locale($_XDOCTX, $_XDOLOCALE, ..., $_XDONFSEPARATORS). The
    // arguments are positional, so their order must not change.
    sb.append("xdoxslt:set_xslt_locale").append("($").append("_XDOCTX").append(", $").append("_XDOLOCALE")
      .append(", $").append("_XDOTIMEZONE").append(", $").append("_XDOCALENDAR").append(", $").append("_XDODFOVERRIDE").append(", $")
      .append("_XDOCURMASKS").append(", $").append("_XDONFSEPARATORS").append(")");
    return sb.toString();
  }
}

package oracle.xdo.template.rtf.img.dvt;

/**
 * Text edits of the SVG a chart renderer writes, so the SVG can be put into another document.
 */
public class DVTSVGReFormatter
{
  /**
   * Removes the prolog: the XML declaration and the document type declaration (with an
   * internal subset in [...] if there is one).
   */
  public static String removeTag_DOCTYPE(String s)
  {
    if (s == null)
      return null;
    int start = s.indexOf("<?xml");
    if (start >= 0)
    {
      int end = s.indexOf("?>", start);
      if (end > 0)
        s = s.substring(0, start) + s.substring(end + 2);
    }
    start = s.indexOf("<!DOCTYPE");
    if (start >= 0)
    {
      int subset = s.indexOf('[', start);
      int close = s.indexOf('>', start);
      // The internal subset can hold '>' of its own declarations, so the declaration's end is
      // searched only after the subset's ']'.
      if (subset >= 0 && subset < close)
        close = s.indexOf('>', s.indexOf(']', subset));
      if (close > 0)
        s = s.substring(0, start) + s.substring(close + 1);
    }
    // With the prolog gone, the line breaks left before the root element are trimmed away.
    return s.trim();
  }

  /**
   * Removes the outer svg element's start and end tags, keeping what it holds.
   */
  public static String removeTag_SVG(String s)
  {
    if (s == null)
      return null;
    int start = s.indexOf("<svg");
    if (start < 0)
      return s;
    int close = s.indexOf('>', start);
    if (close < 0)
      return s;
    // A self-closing svg element holds nothing, so only the tag itself goes.
    if (s.charAt(close - 1) == '/')
      return (s.substring(0, start) + s.substring(close + 1)).trim();
    int end = s.lastIndexOf("</svg>");
    // Without an end tag after the start tag, everything after the start tag is kept.
    if (end < close)
      end = s.length();
    return (s.substring(0, start) + s.substring(close + 1, end)
            + s.substring(Math.min(s.length(), end + 6))).trim();
  }

  /**
   * Removes the script elements (the renderer's interactivity), which an embedding document
   * must not run.
   */
  public static String removeTag_SCRIPT(String s)
  {
    if (s == null)
      return null;
    StringBuffer sb = new StringBuffer(s.length());
    int from = 0;
    int start;
    while ((start = s.indexOf("<script", from)) >= 0)
    {
      sb.append(s, from, start);
      int close = s.indexOf('>', start);
      if (close < 0)
      {
        from = s.length();
        break;
      }
      // A self-closing script has no end tag, so only the tag is skipped.
      if (s.charAt(close - 1) == '/')
      {
        from = close + 1;
        continue;
      }
      int end = s.indexOf("</script>", close);
      // "</script>" is 9 characters; a script without an end tag drops the rest of the string.
      from = (end < 0) ? s.length() : end + 9;
    }
    sb.append(s.substring(from));
    return sb.toString();
  }
}

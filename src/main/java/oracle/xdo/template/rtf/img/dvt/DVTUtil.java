package oracle.xdo.template.rtf.img.dvt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.xdo.common.log.Logger;

/**
 * Helpers of the chart classes: the size a chart is drawn at, the SVG view box, unique gradient
 * ids and the debug copies of the chart input and output.
 */
public class DVTUtil
{
  /** A chart smaller than this is drawn larger (and shown at its own size), so it is not crowded. */
  private static final float MIN_CHART_WIDTH = 400f;
  private static final float MIN_CHART_HEIGHT = 300f;

  private static final Pattern RES_MULT = Pattern.compile("xdo-res-mult\\s*=\\s*[\"']([^\"']*)[\"']");
  private static final Pattern GRADIENT_ID =
    Pattern.compile("<(?:\\w+:)?(?:linearGradient|radialGradient)\\b[^>]*?\\bid\\s*=\\s*\"([^\"]+)\"");
  private static final AtomicInteger sGradientCount = new AtomicInteger();

  /**
   * The factor the chart size is multiplied by when it is drawn: 1, or for a chart smaller than
   * 400 x 300 the factor that makes it fit 400 x 300 (keeping its aspect ratio).
   */
  public static float getActualChartingRatio(int width, int height)
  {
    // A size of zero or less is not scaled, which also keeps the divisions below away from zero.
    if (width <= 0 || height <= 0)
      return 1f;
    // The smaller factor keeps the aspect ratio. 200 x 100 gives min(2, 3) = 2, drawn at 400 x
    // 200; 800 x 600 gives 0.5, which the max below turns into 1.
    float ratio = Math.min(MIN_CHART_WIDTH / width, MIN_CHART_HEIGHT / height);
    return Math.max(1f, ratio);
  }

  /**
   * The resolution multiplier of a PNG chart, from the chart XML's xdo-res-mult attribute;
   * null when there is none or it is not a positive number.
   */
  public static Float getXdoResMult(String xml)
  {
    if (xml == null)
      return null;
    Matcher m = RES_MULT.matcher(xml);
    if (!m.find())
      return null;
    try
    {
      float f = Float.parseFloat(m.group(1).trim());
      // Zero, negative and NaN values all give null, since NaN > 0 is false.
      return f > 0 ? Float.valueOf(f) : null;
    }
    catch (NumberFormatException e)
    {
      Logger.log("Chart resolution multiplier is not a number: " + m.group(1), Logger.STATEMENT);
      return null;
    }
  }

  /**
   * Shows the SVG drawn at its own size in width x height: the svg element's width and height
   * become the view box and the given size takes their place. An SVG with a view box already,
   * or without a size, is returned as it is.
   */
  public static String addViewBox(String svg, int width, int height)
  {
    int start = svg.indexOf("<svg");
    if (start < 0)
      return svg;
    int end = svg.indexOf('>', start);
    // For a self-closing tag the end moves back before the '/', so the new attribute goes inside
    // the tag and "/>" is kept.
    if (svg.charAt(end - 1) == '/')
      end--;
    String tag = svg.substring(start, end);
    if (tag.indexOf("viewBox") >= 0)
      return svg;
    String w = attribute(tag, "width");
    String h = attribute(tag, "height");
    if (w == null || h == null)
      return svg;
    tag = setAttribute(tag, "width", String.valueOf(width));
    tag = setAttribute(tag, "height", String.valueOf(height));
    // Example: width="200px" height="100px" with 400 x 300 gives width="400" height="300"
    // viewBox="0 0 200 100".
    tag = tag + " viewBox=\"0 0 " + number(w) + " " + number(h) + "\"";
    return svg.substring(0, start) + tag + svg.substring(end);
  }

  /**
   * The generators draw the chart text with the template's fonts (the font.* properties) by
   * the family names the SVG gives, so no glyph data is attached: the SVG is returned as it is.
   */
  public static String attachGlyph(String svg, Properties props)
  {
    return svg;
  }

  /**
   * Gives the gradients of the SVG ids no other chart of the document has (and points their
   * references at them), so several gauges can share one page.
   */
  public static String changeBIGaugeGradientID(String svg)
  {
    if (svg == null)
      return null;
    Matcher m = GRADIENT_ID.matcher(svg);
    // One suffix per call from a counter shared by all calls and threads, so two charts never get
    // the same suffix.
    String suffix = "_" + sGradientCount.incrementAndGet();
    String s = svg;
    // The matcher scans the unchanged svg, so its positions stay valid while s is rewritten.
    while (m.find())
    {
      String id = m.group(1);
      // The quotes and the closing parenthesis make each replacement match the whole id, so an id
      // that starts another id is not rewritten inside it.
      s = s.replace("id=\"" + id + "\"", "id=\"" + id + suffix + "\"")
           .replace("url(#" + id + ")", "url(#" + id + suffix + ")")
           .replace("href=\"#" + id + "\"", "href=\"#" + id + suffix + "\"");
    }
    return s;
  }

  /**
   * In debug mode: writes the chart XML and the chart drawn from it to the log directory, as
   * PREFIX_TIME.xml and PREFIX_TIME.EXT.
   */
  public static void generateDebugLog(String xml, byte[] output, String prefix, String ext)
  {
    String dir = Logger.getLogDir();
    if (dir == null)
      return;
    // Two calls with the same prefix in the same millisecond write to the same files.
    String name = prefix + "_" + System.currentTimeMillis();
    try
    {
      if (xml != null)
        write(new File(dir, name + ".xml"), xml.getBytes("UTF-8"));
      if (output != null)
        write(new File(dir, name + "." + ext), output);
    }
    catch (IOException e)
    {
      Logger.log("Chart debug files cannot be written: " + e, Logger.STATEMENT);
    }
  }

  private static void write(File f, byte[] data) throws IOException
  {
    FileOutputStream out = new FileOutputStream(f);
    try
    {
      out.write(data);
    }
    finally
    {
      // Closed even when the write fails.
      out.close();
    }
  }

  private static String attribute(String tag, String name)
  {
    // The whitespace required before the name keeps "width" from matching inside "stroke-width".
    Matcher m = Pattern.compile("\\s" + name + "\\s*=\\s*\"([^\"]*)\"").matcher(tag);
    return m.find() ? m.group(1) : null;
  }

  private static String setAttribute(String tag, String name, String value)
  {
    // Group 1 keeps the name, the equals sign and the opening quote, so only the value is
    // replaced.
    return tag.replaceFirst("(\\s" + name + "\\s*=\\s*\")[^\"]*\"", "$1" + value + "\"");
  }

  /**
   * A length without its unit: "400px" and "400" give "400".
   */
  private static String number(String length)
  {
    // "12.5pt" gives "12.5"; a length that does not start with a number is returned unchanged.
    Matcher m = Pattern.compile("^\\s*([-+]?[0-9]*\\.?[0-9]+)").matcher(length);
    return m.find() ? m.group(1) : length;
  }
}

package oracle.xdo.template.mobile.dms.util;

/**
 * CSS property helpers of the data-model service.
 */
public class DMSPropertyUtil
{
  private DMSPropertyUtil()
  {
  }

  /**
   * Folds a pixel text indent into a container's CSS padding: the padding shorthand (one to four
   * values, top right bottom left) is expanded and the indent is added to its start (left) side.
   * For example "10px" with "2px 4px" gives "2px 4px 2px 14px".
   *
   * @param textIndent indent ending in "px"
   * @param containerPadding CSS padding shorthand of the container, may be null or empty
   * @return the padding shorthand with all four sides
   */
  public static String adjustPaddingStart(String textIndent, String containerPadding)
  {
    // With no padding every side starts at zero, so "10px" with null gives "0px 0px 0px 10px".
    String[] sides = { "0px", "0px", "0px", "0px" };
    if (containerPadding != null && containerPadding.trim().length() > 0)
    {
      String[] v = containerPadding.trim().split("\\s+");
      switch (v.length)
      {
        case 1:
          sides = new String[] { v[0], v[0], v[0], v[0] };
          break;
        case 2:
          sides = new String[] { v[0], v[1], v[0], v[1] };
          break;
        case 3:
          sides = new String[] { v[0], v[1], v[2], v[1] };
          break;
        // Values past the fourth are ignored.
        default:
          sides = new String[] { v[0], v[1], v[2], v[3] };
          break;
      }
    }
    double start = toPixels(sides[3]) + toPixels(textIndent);
    // Whole sums drop the fraction: 14.0 gives "14px" and 2.5 gives "2.5px". Only the left side is
    // rewritten; the other three keep their text.
    sides[3] = (start == Math.rint(start) ? String.valueOf((long)start) : String.valueOf(start)) + "px";
    return sides[0] + " " + sides[1] + " " + sides[2] + " " + sides[3];
  }

  /**
   * Strips a "px" suffix. Null, empty or non-numeric values, such as "1em", count as 0.
   */
  private static double toPixels(String length)
  {
    String s = length == null ? "" : length.trim();
    if (s.endsWith("px"))
      s = s.substring(0, s.length() - 2).trim();
    try
    {
      return s.isEmpty() ? 0 : Double.parseDouble(s);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }
}

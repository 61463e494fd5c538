package oracle.xdo.template.pdf.util;

/**
 *  Number and buffer helpers shared by the PDF form code.
 */
public class VersionUtil
{
  public static float parseFloat(String value)
  {
    // Surrounding white space is allowed; null throws NullPointerException.
    return Float.parseFloat(value.trim());
  }

  public static StringBuffer replace(StringBuffer buf, int start, int end, String str)
  {
    return buf.replace(start, end, str);
  }

  public static double toRadians(int degrees)
  {
    // Whole degrees only; 90 gives about 1.5708.
    return Math.toRadians(degrees);
  }
}

package oracle.xdo.template.fo.util;

/**
 * Converts FO property values. Lengths are returned in millipoints (1000 per point).
 */
public class Convert
{
  /**
   * Converts a length such as "12pt", "1.5in", "2cm", "10mm", "1pc", "16px" or a plain number of
   * points to millipoints; "-1" gives -1000. A value that is no length gives 0.
   */
  public static int convertLength(String value)
  {
    if (value == null) return 0;
    String s = value.trim().toLowerCase();
    double factor = 1000d;
    // Only a string longer than two characters has a unit, so "12" is 12 points and "pt" alone
    // parses as nothing.
    String unit = s.length() > 2 ? s.substring(s.length() - 2) : "";
    if (unit.equals("pt")) factor = 1000d;
    else if (unit.equals("in")) factor = 72000d;
    else if (unit.equals("cm")) factor = 72000d / 2.54d;
    else if (unit.equals("mm")) factor = 7200d / 2.54d;
    else if (unit.equals("pc")) factor = 12000d;
    else if (unit.equals("px")) factor = 750d; // 96 pixels an inch
    else if (unit.equals("em")) factor = 12000d; // relative to the default 12pt font
    else unit = "";
    try
    {
      double num = Double.parseDouble(s.substring(0, s.length() - unit.length()).trim());
      // Rounded to whole millipoints: "1.5in" gives 108000 and "10mm" gives 28346.
      return (int) Math.round(num * factor);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  /**
   * Converts a length; a percentage is taken of base, which is in millipoints.
   */
  public static int convertLength(String value, int base)
  {
    if (value != null && value.trim().endsWith("%"))
    {
      String s = value.trim();
      try
      {
        double pct = Double.parseDouble(s.substring(0, s.length() - 1).trim());
        // The percentage is taken of base: "50%" of 20000 gives 10000.
        return (int) Math.round(base * pct / 100d);
      }
      catch (NumberFormatException e)
      {
        return 0;
      }
    }
    return convertLength(value);
  }

  /**
   * Converts an integer value; a value that is no number gives 0.
   */
  public static int convertInt(String value)
  {
    if (value == null) return 0;
    try
    {
      // Fractions are cut off: "2.9" gives 2 and "-2.9" gives -2.
      return (int) Double.parseDouble(value.trim());
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }
}

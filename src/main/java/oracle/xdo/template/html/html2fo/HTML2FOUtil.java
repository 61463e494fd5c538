package oracle.xdo.template.html.html2fo;

public class HTML2FOUtil
{
  /**
   * Returns whether the specified value is in length unit
   */
  public static boolean isLength(String value)
  {
    // Only a number followed by exactly two unit letters counts, so "2pt" qualifies but "pt", "12"
    // and "50%" return false; the unit match is case-sensitive here.
    if (value.length() > 2)
    {
      String nval = value.substring(0, value.length() -2);
      String um = value.substring(value.length() - 2);
      if (um.equals("pt") || um.equals("px") || um.equals("in") ||
          um.equals("mm") || um.equals("cm") || um.equals("em") ||
          um.equals("pc") || um.equals("ex"))
      {
        // A value like "1.5.2pt" has a recognised unit but fails the numeric check, so it is not
        // treated as a length.
        return isNumber(nval);
      }
    }
    return false;
  }

  /**
   * Returns whether the specified value is in number type
   */
  public static boolean isNumber(String value)
  {
    try
    {
      // Parsing accepts whatever Double accepts, including "NaN", "Infinity" and exponent forms
      // such as "1e3"; a null value throws NullPointerException, which is not caught.
      new Double(value).doubleValue();
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  /**
   * Returns an effective length value
   */
  public static String getLength(String value)
  {
    if (isLength(value))
    {
      // getPointValue uses a 12pt font size, so "2em" becomes "24.0pt".
      double dval = getPointValue(value);
      if (!Double.isNaN(dval))
      {
        // Output always carries a decimal, e.g. "1in" gives "72.0pt".
        return dval + "pt";
      }
    }
    return value;
  }

  /**
   * Add two lengthes
   */
  public static String addLength(String len1, String len2)
  {
    double val1 = getPointValue(len1);
    double val2 = getPointValue(len2);
    // An unparseable side counts as zero: addLength("1in", "auto") gives "72.0pt" and two bad
    // inputs give "0pt".
    if (!Double.isNaN(val1) && !Double.isNaN(val2))
    {
      return (val1+val2) + "pt";
    }
    else if (!Double.isNaN(val1))
    {
      return val1 + "pt";
    }
    else if (!Double.isNaN(val2))
    {
      return val2 + "pt";
    }
    else
    {
      return "0pt";
    }
  }

  /**
   * Returns the point unit value of the specified length
   */
  public static double getPointValue(Double dvalue, String unitsOfMeasure)
  {
    return getPointValue(dvalue, unitsOfMeasure, "12pt");
  }

  /**
   * Returns the point unit value of the specified length
   */
  public static double getPointValue(Double dvalue, String unitsOfMeasure,
                                     String fontSize)
  {
    // Units compare case-insensitively here, though isLength only lets lower-case units through.
    if (unitsOfMeasure.equalsIgnoreCase("cm"))
    {
      // 1cm=1/2.54(in)=72/2.54(pt)
      return dvalue/2.54*72;
    }
    else if (unitsOfMeasure.equalsIgnoreCase("mm"))
    {
      // 1mm=1/25.4(in)=72/25.4(pt)
      return dvalue/25.4*72;
    }
    else if (unitsOfMeasure.equalsIgnoreCase("in"))
    {
      // 1in=72pt
      return dvalue*72;
    }
    else if (unitsOfMeasure.equalsIgnoreCase("pt"))
    {
      return dvalue;
    }
    else if (unitsOfMeasure.equalsIgnoreCase("pc"))
    {
      // One pica is 12pt, so "2pc" gives 24.
      return dvalue*12;
    }
    else if (unitsOfMeasure.equalsIgnoreCase("px"))
    {
      // Pixels are taken one-to-one as points with no resolution scaling.
      return dvalue;
    }
    else if (unitsOfMeasure.equalsIgnoreCase("em"))
    {
      double fsize = getFontSize(fontSize);
      return dvalue*fsize;
    }
    else if (unitsOfMeasure.equalsIgnoreCase("ex"))
    {
      // x-height is not determined by font size. this is just approximation.
      double fsize = getFontSize(fontSize);
      // Approximates the ex as 0.45 of the font size, so 2ex at 12pt gives 10.8.
      return dvalue * fsize * 450 / 1000;
    }
    else
    {
      // An unknown unit returns the number unchanged, as if it were points.
      return dvalue;
    }
  }

  /**
   * Returns the point value of the length string
   */
  public static double getPointValue(String len)
  {
    return getPointValue(len, "12pt");
  }

  /**
   * Returns the point value of the length string
   */
  public static double getPointValue(String len, String fontSize)
  {
    try
    {
      // A bare number is already taken as points, so "10" gives 10.0.
      if (isNumber(len))
      {
        return new Double(len).doubleValue();
      }
      else if (isLength(len))
      {
        String val = len.substring(0, len.length()-2);
        String um = len.substring(len.length()-2);
        double dv = new Double(val).doubleValue();
        return getPointValue(Double.valueOf(dv), um, fontSize);
      }
      else
      {
        return Double.NaN;
      }
    }
    catch (Exception e)
    {
      // Any parse failure, including null input, yields NaN rather than an exception.
      return Double.NaN;
    }
  }

  /**
   * Returns the percentage in percent
   */
  public static double getPercentage(String src)
  {
    int idx = src.indexOf("%");
    if (idx != -1)
    {
      String dstr = src.substring(0, idx);
      // The text before the first "%" must parse or NumberFormatException escapes to the caller;
      // "150%" gives 150.0.
      return new Double(dstr).doubleValue();
    }
    else
    {
      return Double.NaN;
    }
  }

  /**
   * Get the font size of the specified font reference.
   */
  private static double getFontSize(String fontSize)
  {
    double fsize = 12;
    try
    {
      if (fontSize != null && fontSize.length() > 0)
      {
        if (fontSize.endsWith("%"))
        {
          double percentage = HTML2FOUtil.getPercentage(fontSize);
          // Percentages scale the 12pt default, so "150%" gives 18pt.
          fsize = fsize * percentage / 100;
        }
        else
        {
          double fpt = HTML2FOUtil.getPointValue(fontSize);
          // A font size that cannot be parsed leaves the 12pt default in place.
          if (!Double.isNaN(fpt)) fsize = fpt;
        }
      }
    }
    catch (Exception e) {}
    return fsize;
  }
}

package oracle.xdo.common.util;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

import oracle.xdo.common.log.Logger;

/**
 * Parsing and formatting of setting values and XML Schema dates.
 */
public class FormatUtil
{
  private static final DatatypeFactory DATATYPES;

  /**
   * The factory is created once and shared. If it cannot be created, loading this class fails.
   */
  static
  {
    try
    {
      DATATYPES = DatatypeFactory.newInstance();
    }
    catch (DatatypeConfigurationException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * @return the date as xsd:dateTime in the default time zone, with
   *         milliseconds and offset, e.g. "2024-01-31T13:45:00.000+01:00"
   */
  public static String dateToXSDString(Date date)
  {
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime(date);
    // The result always carries the offset of the default time zone, even when the date came from
    // another zone.
    return DATATYPES.newXMLGregorianCalendar(cal).toXMLFormat();
  }

  /**
   * Parses an xsd:dateTime or xsd:date; without a zone the default time
   * zone applies.
   * @return the date, null for null
   * @throws IllegalArgumentException when the text is not such a date
   */
  public static Date xsdStringToDate(String s)
  {
    if (s == null)
      return null;
    // Surrounding white space is allowed. An xsd:date without a time gives midnight of that day.
    return DATATYPES.newXMLGregorianCalendar(s.trim()).toGregorianCalendar().getTime();
  }

  /**
   * Parses the value of a setting; a value that is not an integer is logged
   * against its owner and key, and the default is returned.
   */
  public static int parseInt(Object owner, String key, String val, int dflt)
  {
    // A null value also gives the default, because the NullPointerException from trim() is caught.
    // For example, " 42 " gives 42, and "4.2" gives the default.
    try
    {
      return Integer.parseInt(val.trim());
    }
    catch (Exception e)
    {
      Logger.log(owner, "Invalid value '" + val + "' for " + key + ", using " + dflt, Logger.EXCEPTION);
      return dflt;
    }
  }

  /**
   * Parses the value of a setting; a value that is not a number is logged
   * against its owner and key, and the default is returned.
   */
  public static float parseFloat(Object owner, String key, String val, float dflt)
  {
    try
    {
      // Float.parseFloat also accepts forms such as "1e3" and "NaN", which are returned as parsed.
      return Float.parseFloat(val.trim());
    }
    catch (Exception e)
    {
      Logger.log(owner, "Invalid value '" + val + "' for " + key + ", using " + dflt, Logger.EXCEPTION);
      return dflt;
    }
  }
}

package oracle.xdo.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * Product name and version of the library, as the build wrote them into
 * MetaInfo.properties beside this class.
 */
public class MetaInfo
{
  private static final String NAME;
  private static final String VERSION;

  static
  {
    Properties props = new Properties();
    // A missing resource leaves the properties empty, and load errors are swallowed, so the
    // defaults below apply.
    try (InputStream in = MetaInfo.class.getResourceAsStream("MetaInfo.properties"))
    {
      if (in != null)
        props.load(in);
    }
    catch (Exception e)
    {
      // left empty: the defaults below are used
    }
    NAME = props.getProperty("name", "xdo");
    VERSION = props.getProperty("version", "0");
  }

  /**
   * Product name and full version, e.g. "Document templates and generators 1.0.0-SNAPSHOT".
   */
  public static String getProduct()
  {
    return NAME + " " + VERSION;
  }

  /**
   * Full version, e.g. "1.0.0-SNAPSHOT".
   */
  public static String getVersion()
  {
    return VERSION;
  }

  /**
   * Numeric part of the version, e.g. "1.0.0".
   */
  public static String getVersionShort()
  {
    // Keeps the leading run of digits and dots: "1.0.0-SNAPSHOT" gives "1.0.0"; a version starting
    // otherwise is returned whole.
    int i = 0;
    while (i < VERSION.length()
           && (Character.isDigit(VERSION.charAt(i)) || VERSION.charAt(i) == '.'))
      i++;
    return i == 0 ? VERSION : VERSION.substring(0, i);
  }
}

package oracle.xdo.common.config;

import java.io.File;

/**
 * Finds the configuration files. The base directory is XDO_TOP (system
 * property, else environment variable); each file is looked up first in
 * its "resource" sub directory, then in XDO_TOP itself, then in the Java
 * runtime's "lib" directory.
 */
public class ConfigLocation
{
  /** getPath() codes and the file names they stand for. */
  private static final String[] CONFIG_FILES =
    { "xdo.cfg", "xdodelivery.cfg", "xdodebug.cfg" };

  /**
   * @param type 0 = core configuration (xdo.cfg), 1 = delivery configuration
   *             (xdodelivery.cfg), 2 = debug configuration (xdodebug.cfg)
   * @return the path of the first existing file, or null when there is none
   */
  public static String getPath(int type)
  {
    if (type < 0 || type >= CONFIG_FILES.length)
      return null;
    String name = CONFIG_FILES[type];
    String top = getXDOTOP();
    if (top != null)
    {
      File f = new File(new File(top, "resource"), name);
      if (f.isFile())
        return f.getPath();
      f = new File(top, name);
      if (f.isFile())
        return f.getPath();
    }
    File f = new File(new File(System.getProperty("java.home"), "lib"), name);
    if (f.isFile())
      return f.getPath();
    return null;
  }

  /**
   * @return XDO_TOP from the system property, else from the environment;
   *         null when neither is set
   */
  public static String getXDOTOP()
  {
    String top = System.getProperty("XDO_TOP");
    if (top == null || top.length() == 0)
      top = System.getenv("XDO_TOP");
    return (top == null || top.length() == 0) ? null : top;
  }

  /**
   * @return the "fonts" directory: XDO_TOP/fonts, else the Java runtime's
   *         lib/fonts; null when neither exists
   */
  public static String getXDOFontDir()
  {
    String top = getXDOTOP();
    if (top != null)
    {
      File f = new File(top, "fonts");
      if (f.isDirectory())
        return f.getPath();
    }
    File f = new File(new File(System.getProperty("java.home"), "lib"), "fonts");
    return f.isDirectory() ? f.getPath() : null;
  }
}

package oracle.xdo.common.config;

import java.io.File;

/**
 * Finds the configuration files under XDO_TOP (system property): each file
 * is looked up first in its "resource" sub directory, then in XDO_TOP itself.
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
    String top = getXDOTOP();
    // An unset XDO_TOP and an unknown type code both give null.
    if (top == null || type < 0 || type >= CONFIG_FILES.length)
      return null;
    String name = CONFIG_FILES[type];
    // The resource sub directory is tried first, so a file there wins over one of the same name in
    // XDO_TOP.
    File f = new File(new File(top, "resource"), name);
    if (f.isFile())
      return f.getPath();
    f = new File(top, name);
    return f.isFile() ? f.getPath() : null;
  }

  /**
   * @return the XDO_TOP system property, null when it is not set
   */
  public static String getXDOTOP()
  {
    String top = System.getProperty("XDO_TOP");
    // An empty value is treated as unset.
    return (top == null || top.length() == 0) ? null : top;
  }

  /**
   * @return XDO_TOP/fonts, null when it does not exist
   */
  public static String getXDOFontDir()
  {
    String top = getXDOTOP();
    if (top == null)
      return null;
    File f = new File(top, "fonts");
    return f.isDirectory() ? f.getPath() : null;
  }
}

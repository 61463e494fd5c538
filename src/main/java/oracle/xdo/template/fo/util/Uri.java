package oracle.xdo.template.fo.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * URI helpers.
 */
public class Uri
{
  /**
   * Creates a URL from a URL string or a file path. A relative path is taken from the current
   * directory; a directory gives a URL ending with '/', so that it can serve as a base URL.
   */
  public static URL createURL(String path) throws IOException
  {
    // ":/" must come after index 1, so a drive path such as "C:/x" (index 1) is treated as a file
    // path.
    if (path.indexOf(":/") > 1 || path.startsWith("file:"))
    {
      return new URL(path);
    }
    // The canonical file resolves a relative path against the current directory.
    File file = new File(path).getCanonicalFile();
    return file.toURI().toURL();
  }
}

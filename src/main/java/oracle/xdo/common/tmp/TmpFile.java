package oracle.xdo.common.tmp;

import java.io.File;
import java.io.IOException;

/**
 * Creates the library's temporary files. Files are removed when the JVM
 * exits, if their users have not deleted them before.
 */
public class TmpFile
{
  /**
   * Creates an empty temporary file.
   * @param prefix start of the file name; "xdo" is put before one shorter
   *               than 3 characters
   * @param suffix end of the file name; null gives ".tmp"
   * @param dir directory of the file, created when missing; null or empty
   *            gives the system temp directory (java.io.tmpdir)
   */
  public static File createTmpFile(String prefix, String suffix, String dir)
    throws IOException
  {
    if (prefix == null)
      prefix = "";
    // File.createTempFile rejects a prefix shorter than 3 characters, so "xdo" is added in front.
    // For example, "ab" becomes "xdoab".
    if (prefix.length() < 3)
      prefix = "xdo" + prefix;
    File dirFile = null;
    if (dir != null && dir.length() > 0)
    {
      dirFile = new File(dir);
      // A path that names an existing regular file fails mkdirs() and so gives the IOException.
      if (!dirFile.isDirectory() && !dirFile.mkdirs())
        throw new IOException("Cannot create temporary directory " + dir);
    }
    File f = File.createTempFile(prefix, suffix, dirFile);
    // Each file stays registered for deletion until the JVM exits.
    f.deleteOnExit();
    return f;
  }
}

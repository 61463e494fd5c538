package oracle.xdo.common.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies. No method here closes a stream it was given.
 */
public class FileUtil {

  /**
   * Copies in to out until the end of in.
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    for (int n; (n = in.read(buf)) != -1; )
      out.write(buf, 0, n);
  }

  /**
   * Writes the content of file to out.
   */
  public static void writeFile(File file, OutputStream out) throws IOException {
    InputStream in = new FileInputStream(file);
    try {
      copy(in, out);
    } finally {
      in.close();
    }
    // Flushed only once the copy and the close of in have both succeeded. The caller's stream is
    // flushed but stays open.
    out.flush();
  }

  /**
   * Writes in, of any size, to file (created or replaced).
   */
  public static void writeLargeFile(InputStream in, File file) throws IOException {
    // Any existing file is truncated. Closing flushes the 64 KB buffer, so a failed copy still
    // leaves the bytes written so far in the file.
    OutputStream out = new BufferedOutputStream(new FileOutputStream(file), 65536);
    try {
      copy(in, out);
    } finally {
      out.close();
    }
  }
}

package oracle.xdo.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copies.
 */
public class IOUtil {

  /**
   * Copies in to out until the end of in; closes neither.
   */
  public static void readWrite(InputStream in, OutputStream out) throws IOException {
    readWrite(in, out, false, false);
  }

  /**
   * Copies in to out until the end of in, then closes the streams asked for (also when the copy
   * fails).
   */
  public static void readWrite(InputStream in, OutputStream out, boolean closeIn,
                               boolean closeOut) throws IOException {
    try {
      FileUtil.copy(in, out);
      // Flushed before any close, so buffered bytes reach out even when closeOut is false.
      out.flush();
    } finally {
      // The nested finally closes out even when closing in throws.
      try {
        if (closeIn)
          in.close();
      } finally {
        if (closeOut)
          out.close();
      }
    }
  }
}

package oracle.xdo.excel.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies between files and streams. The caller's stream is not closed.
 */
public class FileCopy {
  private static final int BUF_SIZE = 8192;

  /**
   * Writes the contents of the file to the stream.
   */
  public static void copy(File from, OutputStream to) throws IOException {
    // Closes only the stream opened here; the caller's stream stays open.
    InputStream in = new FileInputStream(from);
    try {
      copy(in, to);
    } finally {
      in.close();
    }
  }

  /**
   * Writes the rest of the stream to the file, replacing its contents.
   */
  public static void copy(InputStream from, File to) throws IOException {
    // Opening the file truncates any existing contents.
    OutputStream out = new FileOutputStream(to);
    try {
      copy(from, out);
    } finally {
      out.close();
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[BUF_SIZE];
    int len;
    // Copies until read reports the end of the stream.
    while ((len = in.read(buf)) != -1) {
      out.write(buf, 0, len);
    }
  }
}

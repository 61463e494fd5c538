/*
 * Extends ZipOutputStream with helpers that write a file's bytes or text into the entry that is
 * currently open. Callers open an entry with putNextEntry before they use writeFile, print or
 * println. Text is encoded with the encoding given to setEncoding, UTF-8 by default.
 */
package oracle.xdo.generator.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipOutputStream;

import oracle.xdo.common.log.Logger;

/**
 * ZIP file write assistant class, including some convenience methods.
 */
public class ZIPWriter extends ZipOutputStream {

  public ZIPWriter(OutputStream out) {
    super(out);
  }

  public ZIPWriter(String path) throws IOException {
    super(new FileOutputStream(path));
  }

  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/generator/util/ZIPWriter.java,v 1.4 2007/08/08 21:45:56 devuser Exp $";
  
  private String mEncoding = "UTF-8";
  private String EOL="\r\n";

  /**
   * Writes the file specified.
   */
  public void writeFile(String filePath) throws IOException {
    BufferedInputStream in = null;
    try {
      in = new BufferedInputStream(new FileInputStream(filePath));
      byte[] buf = new byte[1024];
      int count;
      // Copies in 1024-byte chunks and writes only the count actually read, so the last partial
      // chunk adds no extra bytes.
      while ((count = in.read(buf, 0, 1024)) != -1) {
        write(buf, 0, count);
      }
    } finally {
      // The input file is closed even when a read or write fails.
      if (in != null)
        in.close();
    }
  }

  public void setEncoding(String enc) {
    mEncoding = enc;
  }

  public void print(String str) throws IOException {
    try {
      byte[] b = str.getBytes(mEncoding);
      
      write(b, 0, b.length);
    } catch (UnsupportedEncodingException e) {
      // With an unsupported encoding the error is logged and the string is dropped without writing
      // anything.
      Logger.log(e);
    }
  }
  
  public void println(String str) throws IOException {
    // Lines end with CR LF whatever the platform.
    print(str + EOL);
  }
}

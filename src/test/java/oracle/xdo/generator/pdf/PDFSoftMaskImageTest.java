/*
 * Checks that PDFSoftMaskImage writes a deflated sample stream sized to the dimensions given to
 * each instance.
 */
package oracle.xdo.generator.pdf;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.zip.Inflater;

import org.junit.Test;

public class PDFSoftMaskImageTest
{
  /**
   * Inflates the bytes between "stream\r\n" (8 characters long) and "\r\nendstream" and returns
   * how many bytes came out.
   */
  private static int samples(PDFSoftMaskImage img) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    img.output(out);
    String s = out.toString("ISO-8859-1");
    int start = s.indexOf("stream\r\n") + 8;
    int end = s.indexOf("\r\nendstream");
    Inflater inf = new Inflater();
    inf.setInput(out.toByteArray(), start, end - start);
    byte[] buf = new byte[100000];
    int n = inf.inflate(buf);
    inf.end();
    return n;
  }

  /** The default mask has the size of each image, also after one of another size was made. */
  @Test
  public void defaultMaskPerSize() throws Exception
  {
    assertEquals(20 * 10, samples(new PDFSoftMaskImage(1, 0, 20, 10)));
    // Made after a 20 x 10 mask, a 7 x 3 one must yield 21 bytes, not 200.
    assertEquals(7 * 3, samples(new PDFSoftMaskImage(2, 0, 7, 3)));
  }
}

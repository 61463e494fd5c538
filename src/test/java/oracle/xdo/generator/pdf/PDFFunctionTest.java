/*
 * Checks that a stitching function writes itself as exactly one indirect PDF object. It builds one
 * exponential interpolation function, refers to it twice from a stitching function, and inspects
 * the bytes that output writes.
 */
package oracle.xdo.generator.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class PDFFunctionTest
{
  /** A stitching function is one complete object: header once, closed by ">>" and endobj. */
  @Test
  public void stitchingFunctionIsCompleteObject() throws Exception
  {
    float[] dom = {0, 1};
    PDFExpInterpolationFunction f1 = new PDFExpInterpolationFunction(5, 0, dom, null,
      new float[] {0, 0, 0}, new float[] {1, 0, 0}, 1);
    PDFStitchingFunction st = new PDFStitchingFunction(6, 0, dom, null,
      new PDFObject[] {f1, f1}, new float[] {0.5f}, new float[] {0, 1, 0, 1});
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // output returns how many bytes it wrote. ISO-8859-1 maps each byte to one char, so that count
    // must equal the string length.
    long n = st.output(out);
    String s = out.toString("ISO-8859-1");
    assertEquals(s.length(), n);
    assertTrue(s, s.startsWith("6 0 obj\r\n<<\r\n/FunctionType 3\r\n/Domain [0.0 1.0]\r\n"));
    assertTrue(s, s.contains("/Functions [5 0 R 5 0 R]"));
    assertTrue(s, s.endsWith(">>\r\nendobj\r\n"));
    // Splitting on " obj" gives one more piece than there are headers, so this proves f1 was not
    // written inline again; it is only referenced as "5 0 R".
    assertEquals(1, s.split(" obj").length - 1);
  }
}

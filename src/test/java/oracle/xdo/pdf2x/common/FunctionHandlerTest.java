package oracle.xdo.pdf2x.common;

import static org.junit.Assert.assertArrayEquals;

import oracle.xdo.pdf2x.pdf.parser.objects.PDFDictionary;
import oracle.xdo.pdf2x.pdf.parser.objects.PDFStream;

import org.junit.Test;

/**
 * Checks a sampled function with two samples per output and two outputs: input 0 reads the first
 * byte pair and input 1 the second.
 */
public class FunctionHandlerTest
{
  @Test
  public void sampledFunctionMapsSamplesOntoFractionalDecodeAndRange() throws Exception
  {
    PDFDictionary d = new PDFDictionary();
    d.put("/FunctionType", "0");
    d.put("/Domain", "[0 1]");
    d.put("/Range", "[0.25 0.75 0 1]");
    d.put("/Size", "[2]");
    d.put("/BitsPerSample", "8");
    FunctionHandler h = new FunctionHandler();
    PDFStream byRange = new PDFStream(d, new byte[] {0, 0, (byte)255, (byte)255});
    // Without Decode, the byte range 0..255 maps onto Range, so 0 becomes 0.25 for the first
    // output and 255 becomes 0.75.
    assertArrayEquals(new double[] {0.25, 0}, h.getValue(byRange, new double[] {0}), 1e-9);
    assertArrayEquals(new double[] {0.75, 1}, h.getValue(byRange, new double[] {1}), 1e-9);
    // Decode then replaces Range as the sample mapping: 0 gives 0.3 and 255 gives 0.6, while the
    // second output stays at 0..1.
    d.put("/Decode", "[0.3 0.6 0 1]");
    PDFStream byDecode = new PDFStream(d, new byte[] {0, 0, (byte)255, (byte)255});
    assertArrayEquals(new double[] {0.3, 0}, h.getValue(byDecode, new double[] {0}), 1e-9);
    assertArrayEquals(new double[] {0.6, 1}, h.getValue(byDecode, new double[] {1}), 1e-9);
  }
}

/*
 * Checks how an image watermark is stored in the output PDF: a PNG is re-encoded as
 * Flate-compressed RGB samples, and a JPEG is embedded unchanged under DCTDecode. The helper runs
 * a PDFProcessor over a one-page sample with the watermark set, finds the image XObject by its
 * dictionary text, and cuts out its stream bytes.
 */
package oracle.xdo.pdf2x.pdf2pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;

import oracle.xdo.common.pdf.util.SamplePDF;

import org.junit.Test;

public class PDFWatermarkImageTest
{
  /**
   * Matches the dictionary of the 3×2 test image in this key order. Group 1 is the filter name,
   * group 2 the stream length, and the match ends where the stream data begins.
   */
  private static final Pattern IMAGE =
    Pattern.compile("/Subtype /Image /Filter /(\\w+) /Length (\\d+) /Width 3 /Height 2 .*?stream\r?\n", Pattern.DOTALL);

  // the image XObject's filter and stream data in a PDF watermarked with the image
  private static Object[] watermark(byte[] image) throws Exception
  {
    PDFProcessor p = new PDFProcessor();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    p.setOutput(out);
    p.setImageWatermark(new ByteArrayInputStream(image), new float[] {100, 100, 200, 150});
    p.addDocument(new ByteArrayInputStream(SamplePDF.pages("page one")));
    p.close();
    // ISO-8859-1 keeps one char per byte, so string offsets equal byte offsets. The substring of
    // /Length chars taken after the match is then exactly the stream data.
    String pdf = new String(out.toByteArray(), "ISO-8859-1");
    Matcher m = IMAGE.matcher(pdf);
    assertTrue(m.find());
    // This shows that the page content draws the image XObject.
    assertTrue(pdf.contains("/xdoImage_0 Do"));
    int len = Integer.parseInt(m.group(2));
    return new Object[] {m.group(1), pdf.substring(m.end(), m.end() + len).getBytes("ISO-8859-1")};
  }

  /** A PNG watermark is drawn from its RGB pixels, a JPEG one from its own data. */
  @Test
  public void imageWatermarkCarriesThePixels() throws Exception
  {
    BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
    img.setRGB(0, 0, 3, 2, new int[] {0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0x000000, 0x808080}, 0, 3);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(img, "png", png);
    Object[] xobj = watermark(png.toByteArray());
    assertTrue("FlateDecode".equals(xobj[0]));
    Inflater inflater = new Inflater();
    inflater.setInput((byte[]) xobj[1]);
    // 3 × 2 pixels × 3 bytes = 18. Inflating exactly 18 bytes and reaching the end shows the
    // stream holds no alpha and no padding.
    byte[] rgb = new byte[18];
    assertTrue(inflater.inflate(rgb) == 18 && inflater.finished());
    // Each pixel gives R, G, B as signed bytes: 0xff is -1 and 0x80 is -128.
    assertArrayEquals(new byte[] {-1, 0, 0, 0, -1, 0, 0, 0, -1, -1, -1, -1, 0, 0, 0, -128, -128, -128}, rgb);

    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    ImageIO.write(img, "jpeg", jpeg);
    xobj = watermark(jpeg.toByteArray());
    assertTrue("DCTDecode".equals(xobj[0]));
    assertArrayEquals(jpeg.toByteArray(), (byte[]) xobj[1]);
  }
}

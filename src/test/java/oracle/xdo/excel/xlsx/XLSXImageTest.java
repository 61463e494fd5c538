/*
 * Draws a GIF, a BMP, a JPEG and bytes that are not an image into one sheet, then reopens the
 * package as a zip and decodes its xl/media entries with ImageIO. write encodes the test images in
 * memory, and media reads one named entry. The media parts are numbered in drawing order, and the
 * unreadable bytes leave no image4 entry.
 */
package oracle.xdo.excel.xlsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XLSXImageTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * ImageIO.write returns false when no writer accepts the format and image type. The assert stops
   * the test there instead of passing empty bytes on.
   */
  private static byte[] write(BufferedImage img, String format) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertTrue(ImageIO.write(img, format, out));
    return out.toByteArray();
  }

  /**
   * The return value is computed before the finally block runs, so the image is fully decoded
   * before the zip is closed.
   */
  private static BufferedImage media(File f, String name) throws Exception {
    ZipFile zip = new ZipFile(f);
    try {
      assertTrue(name, zip.getEntry(name) != null);
      InputStream in = zip.getInputStream(zip.getEntry(name));
      return ImageIO.read(in);
    } finally {
      zip.close();
    }
  }

  /** GIF and BMP images are stored as PNG, JPEG as it is; an unreadable image is left out. */
  @Test
  public void imagesAreConvertedForTheWorkbook() throws Exception {
    // The palette has four entries: red, green, blue, and black at index 3.
    byte[] r = {(byte) 0xff, 0, 0, 0}, g = {0, (byte) 0xff, 0, 0}, b = {0, 0, (byte) 0xff, 0};
    BufferedImage indexed = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 4, r, g, b));
    // The pixels are set row by row. Row 0 is red, green, blue and row 1 is blue, green, red, so
    // (1,1) is green and (0,1) is blue.
    indexed.setRGB(0, 0, 3, 2, new int[] {0xff0000, 0x00ff00, 0x0000ff, 0x0000ff, 0x00ff00, 0xff0000}, 0, 3);
    BufferedImage rgb = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
    // A single grey pixel is set so the check can see that the BMP's pixel data survives
    // conversion.
    rgb.setRGB(1, 2, 0x808080);

    File f = tmp.newFile("img.xlsx");
    Properties p = new Properties();
    p.setProperty("system-temp-dir", tmp.getRoot().getAbsolutePath());
    XLSXWriter w = new XLSXWriter(f.getPath(), p);
    w.newSheet("Pictures");
    w.drawImage(0, 0, write(indexed, "gif"), 30, 20);
    w.drawImage(0, 3, write(rgb, "bmp"), 30, 30);
    w.drawImage(0, 6, write(rgb, "jpeg"), 30, 30);
    // No decoder reads these bytes, so this image is expected to be dropped.
    w.drawImage(0, 9, "not an image".getBytes("US-ASCII"), 30, 30);
    w.close();

    BufferedImage fromGif = media(f, "xl/media/image1.png");
    assertEquals(3, fromGif.getWidth());
    // getRGB returns ARGB, so a decoded opaque green pixel is 0xff00ff00.
    assertEquals(0xff00ff00, fromGif.getRGB(1, 1));
    assertEquals(0xff0000ff, fromGif.getRGB(0, 1));
    assertEquals(0xff808080, media(f, "xl/media/image2.png").getRGB(1, 2));
    assertEquals(4, media(f, "xl/media/image3.jpeg").getWidth());
    ZipFile zip = new ZipFile(f);
    assertNull(zip.getEntry("xl/media/image4.png"));
    zip.close();
    // The package must declare both the png and jpeg extensions for its media parts.
    String types = XLSXWriterTest.entry(f, "[Content_Types].xml");
    assertTrue(types, types.contains("Extension=\"png\"") && types.contains("Extension=\"jpeg\""));
  }
}

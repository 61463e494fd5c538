/*
 * Tests ImageReader and the image helpers next to it. Small 3 × 2 test images are built with
 * ImageIO from PIXELS. ImageReader loads them from bytes, a file path or a URL, reports the format
 * as an index (0 jpeg, 1 gif, 2 png, 3 bmp, -1 unknown) and gives the pixels as RGB bytes, three
 * per pixel, row by row. ImageClipper and ImageScaler work on that output, and BMPImageDecoder
 * with PNGImageEncoder turns a bare DIB into a PNG.
 */
package oracle.xdo.common.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import oracle.xdo.template.fo.datatype.ClipRect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageReaderTest
{
  // 3 x 2 pixels: red green blue / white black grey
  private static final int[] PIXELS = {0xff0000, 0x00ff00, 0x0000ff, 0xffffff, 0x000000, 0x808080};
  /**
   * PIXELS as three bytes each, in row order: 6 pixels make 18 bytes and 36 hex digits.
   */
  private static final String RGB = "ff000000ff000000ffffffff000000808080";

  @Rule
  public TemporaryFolder mTmp = new TemporaryFolder();

  /**
   * ImageIO.write returns false when no writer exists for the format, so the assertion catches a
   * missing encoder.
   */
  private static byte[] write(BufferedImage img, String format) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    assertTrue(ImageIO.write(img, format, out));
    return out.toByteArray();
  }

  private static BufferedImage indexed()
  {
    // a palette of 8 (a GIF colour table has a power of two entries)
    byte[] r = new byte[8], g = new byte[8], b = new byte[8];
    for (int i = 0; i < 6; i++)
    {
      // The cast keeps only the low 8 bits, so each shift selects one colour channel.
      r[i] = (byte) (PIXELS[i] >> 16);
      g[i] = (byte) (PIXELS[i] >> 8);
      b[i] = (byte) PIXELS[i];
    }
    // An 8-bit model with 8 entries. The last two stay black, and all six test colours are in the
    // palette, so setRGB finds an exact index for each.
    BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, 8, r, g, b));
    img.setRGB(0, 0, 3, 2, PIXELS, 0, 3);
    return img;
  }

  private static byte[] image(String format) throws IOException
  {
    if (format.equals("gif"))
    {
      return write(indexed(), format);   // interlaced
    }
    BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
    img.setRGB(0, 0, 3, 2, PIXELS, 0, 3);
    return write(img, format);
  }

  private static String hex(byte[] data)
  {
    StringBuilder s = new StringBuilder();
    for (byte b : data)
    {
      s.append(String.format("%02x", b & 0xff));
    }
    return s.toString();
  }

  private static int[] pixels(byte[] png) throws IOException
  {
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
    return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
  }

  @Test
  public void readsSizeAndPixelsOfEachFormat() throws Exception
  {
    String[] formats = {"jpeg", "gif", "png", "bmp"};
    for (int f = 0; f < formats.length; f++)
    {
      byte[] data = image(formats[f]);
      ImageReader reader = new ImageReader();
      assertTrue(formats[f], reader.load(data));
      // The format index must equal the array position: png is 2, bmp is 3.
      assertEquals(formats[f], f, reader.getFormat());
      assertEquals(f, ImageReader.checkFormat(data));
      assertEquals("image/" + formats[f], ImageReader.toMimeType(f));
      assertEquals(3, reader.getWidth());
      assertEquals(2, reader.getHeight());
      // 3 × 2 pixels × 3 bytes = 18.
      assertEquals(18, reader.getRGBData().length);
      if (f != 0)     // JPEG is lossy
      {
        assertEquals(formats[f], RGB, hex(reader.getRGBData()));
      }
    }

    // from a file name, with the resolution a BMP carries (11811 pixels per metre = 300 dpi)
    byte[] bmp = image("bmp");
    for (int i = 0; i < 8; i++)
    {
      // The BMP info header starts at file offset 14. Its horizontal and vertical pixels-per-metre
      // fields sit at 38 and 42, little-endian, and i % 4 picks the byte within each int. 11811 ×
      // 0.0254 = 299.99, read as 300 dpi.
      bmp[38 + i] = (byte) (11811 >> (8 * (i % 4)));
    }
    File file = mTmp.newFile("a.bmp");
    Files.write(file.toPath(), bmp);
    ImageReader reader = new ImageReader();
    assertTrue(reader.load(file.getPath()));
    assertEquals(300, reader.getXResolution());
    assertEquals(300, reader.getYResolution());
    // getBytes returns the loaded file's bytes unchanged.
    assertArrayEquals(bmp, reader.getBytes());
    // from a URL; a PNG written without a resolution gives 0 (the callers then take 96 dpi)
    File png = new File(mTmp.getRoot(), "b.png");
    Files.write(png.toPath(), image("png"));
    // The same load method accepts a file URL string.
    assertTrue(reader.load(png.toURI().toURL().toString()));
    assertEquals(2, reader.getFormat());
    assertEquals(0, reader.getXResolution());
  }

  @Test
  public void transparentPixelsAreLaidOnWhite() throws Exception
  {
    BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
    // The first pixel is fully transparent black and the second is opaque blue; the expected
    // output is white and then blue.
    img.setRGB(0, 0, 2, 1, new int[] {0x00000000, 0xff0000ff}, 0, 2);
    ImageReader reader = new ImageReader();
    assertTrue(reader.load(write(img, "png")));
    assertEquals("ffffff0000ff", hex(reader.getRGBData()));
  }

  @Test
  public void unknownOrBrokenDataIsRefused() throws Exception
  {
    ImageReader reader = new ImageReader();
    assertFalse(reader.load("not an image".getBytes("US-ASCII")));
    assertEquals(-1, reader.getFormat());
    // 256 zero bytes match no format signature.
    assertEquals(-1, ImageReader.checkFormat(new byte[256]));
    assertEquals("application/octet-stream", ImageReader.toMimeType(-1));
    // a PNG signature with nothing behind it
    byte[] png = image("png");
    // The first 12 bytes keep the 8-byte PNG signature but none of the image data.
    byte[] cut = new byte[12];
    System.arraycopy(png, 0, cut, 0, cut.length);
    assertFalse(reader.load(cut));
    assertFalse(reader.load(new File(mTmp.getRoot(), "missing.png").getPath()));
    assertNull(ImageConverter.bmp2png(new byte[] {'B', 'M', 0, 0}));
  }

  @Test
  public void clipCutsTheVisiblePart() throws Exception
  {
    ImageReader reader = new ImageReader();
    reader.load(image("png"));
    // one pixel off the top and the left: green blue / black grey -> black grey
    ClipRect clip = new ClipRect("rect(1px, auto, 0, 1px)", reader.getWidth(), reader.getHeight());
    assertFalse(clip.isZeros());
    byte[] png = new ImageClipper(reader.getRGBData(), 3, 2).getClippedPNGImage(clip);
    // ImageIO reads the clipped PNG back as opaque ARGB, hence the ff alpha byte.
    assertArrayEquals(new int[] {0xff000000, 0xff808080}, pixels(png));
    // An all-auto rectangle counts as zeros.
    assertTrue(new ClipRect("rect(auto auto auto auto)", 3, 2).isZeros());
    // nothing left
    assertNull(new ImageClipper(reader.getRGBData(), 3, 2).getClippedPNGImage(new ClipRect("rect(0, 3px, 0, 0)", 3, 2)));
  }

  @Test
  public void scalesPng() throws Exception
  {
    byte[] png = ImageScaler.scalePNGImage(image("png"), 6, 4);
    BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
    assertEquals(6, img.getWidth());
    assertEquals(4, img.getHeight());
    byte[] junk = {1, 2, 3};
    // Input that is not a PNG comes back with the same bytes.
    assertArrayEquals(junk, ImageScaler.scalePNGImage(junk, 6, 4));
  }

  @Test
  public void metafileBitmapDecodesToPng() throws Exception
  {
    // a bare DIB (no file header), as a Windows metafile holds it: info header, 8-bit,
    // 6 colours, then the rows from the bottom, each padded to 4 bytes
    ByteBuffer buf = ByteBuffer.allocate(40 + 6 * 4 + 2 * 4).order(ByteOrder.LITTLE_ENDIAN);
    // BITMAPINFOHEADER fields in order: size 40, width 3, height 2 (positive, so rows run
    // bottom-up), 1 plane, 8 bits per pixel, no compression, 8 bytes of image data, no resolution,
    // 6 colours used, 0 important.
    buf.putInt(40).putInt(3).putInt(2).putShort((short) 1).putShort((short) 8).putInt(0).putInt(8)
       .putInt(0).putInt(0).putInt(6).putInt(0);
    for (int p : PIXELS)
    {
      // Written little-endian, 0x00RRGGBB lands as blue, green, red, 0, which is the palette entry
      // layout.
      buf.putInt(p);    // blue, green, red, 0
    }
    // The bottom row comes first as indexes 3, 4, 5 (white, black, grey), then the top row 0, 1,
    // 2. Each row is 3 bytes plus 1 pad byte.
    buf.put(new byte[] {3, 4, 5, 0, 0, 1, 2, 0});
    byte[] dib = buf.array();

    BMPImageDecoder header = new BMPImageDecoder(new ByteArrayInputStream(dib), dib.length);
    header.decodeHeader();
    assertEquals(3, header.getWidth());
    assertEquals(2, header.getHeight());

    // A second decoder on a fresh stream, since decodeData reads from the start of the bitmap.
    BMPImageDecoder decoder = new BMPImageDecoder(new ByteArrayInputStream(dib), dib.length);
    int[] argb = decoder.decodeData();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new PNGImageEncoder(out).encode(argb, decoder.getWidth(), decoder.getHeight());
    int[] back = pixels(out.toByteArray());
    for (int i = 0; i < PIXELS.length; i++)
    {
      // Decoded pixels come out top-down with full alpha, matching PIXELS in order.
      assertEquals(0xff000000 | PIXELS[i], back[i]);
    }

    try
    {
      // A length of 20 is shorter than the 40-byte info header, so decoding must end in an
      // IOException.
      new BMPImageDecoder(new ByteArrayInputStream(dib), 20).decodeData();
      throw new AssertionError("a cut bitmap must fail");
    }
    catch (IOException expected)
    {
    }
  }
}

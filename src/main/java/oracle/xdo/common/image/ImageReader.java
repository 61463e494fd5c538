package oracle.xdo.common.image;

import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.net.URLFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a JPEG, GIF, PNG or BMP image: its format, pixel size and resolution, and on demand its
 * pixels as RGB bytes (javax.imageio inside).
 */
public class ImageReader
{
  /**
   * Format codes double as indexes into MIME_TYPES; keep both in the same order.
   */
  public static final int FORMAT_UNKNOWN = -1;
  public static final int FORMAT_JPEG = 0;
  public static final int FORMAT_GIF = 1;
  public static final int FORMAT_PNG = 2;
  public static final int FORMAT_BMP = 3;

  private static final String[] MIME_TYPES = {"image/jpeg", "image/gif", "image/png", "image/bmp"};

  private byte[] mBytes;
  private int mFormat = FORMAT_UNKNOWN;
  private int mWidth;
  private int mHeight;
  private int mXResolution;
  private int mYResolution;

  /**
   * Load an image from a URL or file name.
   * @return false if it cannot be read or is not a JPEG, GIF, PNG or BMP image
   */
  public boolean load(String uri)
  {
    InputStream in = null;
    try
    {
      in = URLFactory.createURL(uri).openStream();
      // The whole resource is buffered in memory before its header is read.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; )
      {
        out.write(buf, 0, n);
      }
      return load(out.toByteArray());
    }
    catch (IOException e)
    {
      // Failures are logged, not thrown; the caller only sees false.
      Logger.log(e, Logger.ERROR);
      return false;
    }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }

  /**
   * Load an image from its bytes: reads the header only.
   * @return false if it is not a readable JPEG, GIF, PNG or BMP image
   */
  public boolean load(byte[] data)
  {
    // The bytes are kept even when they are no image, so getBytes still returns them after a false
    // result.
    mBytes = data;
    // The signature check comes first; ImageIO is asked only about the four known formats.
    mFormat = data == null ? FORMAT_UNKNOWN : checkFormat(data);
    if (mFormat == FORMAT_UNKNOWN)
    {
      return false;
    }
    try
    {
      ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
      Iterator<javax.imageio.ImageReader> readers = ImageIO.getImageReaders(in);
      // A known signature with no matching ImageIO reader resets the format to unknown.
      if (!readers.hasNext())
      {
        mFormat = FORMAT_UNKNOWN;
        return false;
      }
      javax.imageio.ImageReader reader = readers.next();
      try
      {
        reader.setInput(in);
        mWidth = reader.getWidth(0);
        mHeight = reader.getHeight(0);
        // Reset so a previous load's resolution does not carry over when the metadata gives none.
        mXResolution = 0;
        mYResolution = 0;
        try
        {
          IIOMetadata meta = reader.getImageMetadata(0);
          if (meta != null && meta.isStandardMetadataFormatSupported())
          {
            Element root = (Element) meta.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName);
            // the JDK's BMP reader gives the pixel size under another name
            mXResolution = dpi(root, "HorizontalPixelSize", "HorizontalPhysicalPixelSpacing");
            mYResolution = dpi(root, "VerticalPixelSize", "VerticalPhysicalPixelSpacing");
          }
        }
        catch (IOException e)
        {
          // metadata the reader cannot parse: the resolution stays unknown
        }
      }
      finally
      {
        // Released even when reading the size fails; that IOException then reaches the outer
        // handler.
        reader.dispose();
        in.close();
      }
      return true;
    }
    catch (IOException e)
    {
      Logger.log(e, Logger.ERROR);
      mFormat = FORMAT_UNKNOWN;
      return false;
    }
  }

  // dots per inch from the standard metadata's millimetres per pixel, 0 if not given
  private static int dpi(Element root, String name, String bmpName)
  {
    // Standard metadata gives millimetres per pixel: 0.3528 mm gives round(25.4 / 0.3528) = 72
    // dpi.
    NodeList nodes = root.getElementsByTagName(name);
    if (nodes.getLength() == 0)
    {
      nodes = root.getElementsByTagName(bmpName);
    }
    if (nodes.getLength() == 0)
    {
      return 0;
    }
    try
    {
      float mm = Float.parseFloat(((Element) nodes.item(0)).getAttribute("value"));
      // Zero, negative and unparsable sizes all count as unknown.
      return mm > 0 ? Math.round(25.4f / mm) : 0;
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }

  public int getWidth()
  {
    return mWidth;
  }

  public int getHeight()
  {
    return mHeight;
  }

  /** Horizontal resolution in dots per inch, 0 if the image does not say. */
  public int getXResolution()
  {
    return mXResolution;
  }

  /** Vertical resolution in dots per inch, 0 if the image does not say. */
  public int getYResolution()
  {
    return mYResolution;
  }

  /** FORMAT_JPEG, FORMAT_GIF, FORMAT_PNG, FORMAT_BMP or FORMAT_UNKNOWN. */
  public int getFormat()
  {
    return mFormat;
  }

  /** The image file's bytes as loaded. */
  public byte[] getBytes()
  {
    return mBytes;
  }

  /**
   * The pixels, 3 bytes (red, green, blue) each, row by row from the top; transparent pixels
   * are laid on white. Null if the image cannot be decoded.
   */
  public byte[] getRGBData()
  {
    // Decodes the image again on each call; nothing is cached.
    BufferedImage img = decode(mBytes);
    if (img == null)
    {
      return null;
    }
    int w = img.getWidth();
    int h = img.getHeight();
    BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = rgb.createGraphics();
    // The white fill lays transparent pixels on white, since TYPE_INT_RGB has no alpha.
    g.setColor(java.awt.Color.WHITE);
    g.fillRect(0, 0, w, h);
    g.drawImage(img, 0, 0, null);
    g.dispose();
    int[] pixels = rgb.getRGB(0, 0, w, h, null, 0, w);
    byte[] data = new byte[pixels.length * 3];
    // Each 0xRRGGBB pixel gives three bytes, red first; the byte casts drop the higher bits.
    for (int i = 0, j = 0; i < pixels.length; i++)
    {
      data[j++] = (byte) (pixels[i] >> 16);
      data[j++] = (byte) (pixels[i] >> 8);
      data[j++] = (byte) pixels[i];
    }
    return data;
  }

  static BufferedImage decode(byte[] data)
  {
    try
    {
      // GIFs go through the AWT decoder, all other data through ImageIO, which returns null for
      // data it has no reader for.
      if (data != null && checkFormat(data) == FORMAT_GIF)
      {
        return decodeGIF(data);
      }
      return data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
    }
    catch (IOException e)
    {
      Logger.log(e, Logger.ERROR);
      return null;
    }
  }

  // The AWT decoder: ImageIO's GIF reader loses rows of interlaced images under 8 rows high.
  private static BufferedImage decodeGIF(byte[] data) throws IOException
  {
    // The last argument forces the default RGB colour model, so getPixels returns the int array
    // cast below.
    PixelGrabber grabber = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(data), 0, 0, -1, -1, true);
    try
    {
      // A failed grab or an image without width gives null, as for unreadable data.
      if (!grabber.grabPixels() || grabber.getWidth() <= 0)
      {
        return null;
      }
    }
    catch (InterruptedException e)
    {
      // An interrupt while waiting for the pixels reaches callers as an IOException.
      throw new java.io.InterruptedIOException();
    }
    int w = grabber.getWidth();
    int h = grabber.getHeight();
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    img.setRGB(0, 0, w, h, (int[]) grabber.getPixels(), 0, w);
    return img;
  }

  static byte[] toPNG(BufferedImage img)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "png", out);
      return out.toByteArray();
    }
    catch (IOException e)
    {
      Logger.log(e, Logger.ERROR);
      return null;
    }
  }

  /**
   * The format of image data from its first bytes.
   * @return FORMAT_JPEG, FORMAT_GIF, FORMAT_PNG, FORMAT_BMP or FORMAT_UNKNOWN
   */
  public static int checkFormat(byte[] data)
  {
    // JPEG starts FF D8 FF, GIF is GIF87a or GIF89a, PNG has its fixed 8-byte signature, and BMP
    // needs 'BM' plus room for the 14-byte file header.
    if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff)
    {
      return FORMAT_JPEG;
    }
    if (data.length >= 6 && startsWith(data, "GIF8") && (data[4] == '7' || data[4] == '9') && data[5] == 'a')
    {
      return FORMAT_GIF;
    }
    if (data.length >= 8 && (data[0] & 0xff) == 0x89 && startsWith(data, "\u0089PNG\r\n\u001a\n"))
    {
      return FORMAT_PNG;
    }
    if (data.length >= 14 && startsWith(data, "BM"))
    {
      return FORMAT_BMP;
    }
    return FORMAT_UNKNOWN;
  }

  private static boolean startsWith(byte[] data, String sig)
  {
    for (int i = 0; i < sig.length(); i++)
    {
      if ((data[i] & 0xff) != sig.charAt(i))
      {
        return false;
      }
    }
    return true;
  }

  /** MIME type of a format from checkFormat (application/octet-stream for FORMAT_UNKNOWN). */
  public static String toMimeType(int format)
  {
    // Any code outside the table, not just FORMAT_UNKNOWN, maps to the octet-stream type.
    return format >= 0 && format < MIME_TYPES.length ? MIME_TYPES[format] : "application/octet-stream";
  }
}

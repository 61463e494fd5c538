package oracle.xdo.common.image;

/**
 * Converts GIF and BMP images to PNG.
 */
public class ImageConverter
{
  /** PNG of a GIF image (its first frame), null if it cannot be read. */
  public static byte[] gif2png(byte[] gif)
  {
    return toPNG(gif);
  }

  /** PNG of a BMP image, null if it cannot be read. */
  public static byte[] bmp2png(byte[] bmp)
  {
    return toPNG(bmp);
  }

  /**
   * Both conversions share this; the format is picked from the data itself.
   */
  private static byte[] toPNG(byte[] data)
  {
    java.awt.image.BufferedImage img = ImageReader.decode(data);
    return img == null ? null : ImageReader.toPNG(img);
  }
}

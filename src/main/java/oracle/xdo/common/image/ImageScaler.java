package oracle.xdo.common.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Scales images.
 */
public class ImageScaler
{
  /**
   * A PNG image scaled to the given pixel size; the image as given if it cannot be read.
   */
  public static byte[] scalePNGImage(byte[] png, int width, int height)
  {
    BufferedImage img = ImageReader.decode(png);
    // Unreadable data or a non-positive size returns the input unchanged, as does a failed PNG
    // encoding.
    if (img == null || width <= 0 || height <= 0)
    {
      return png;
    }
    // The result is ARGB, so transparency survives scaling.
    BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = scaled.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.drawImage(img, 0, 0, width, height, null);
    g.dispose();
    byte[] out = ImageReader.toPNG(scaled);
    return out == null ? png : out;
  }
}

package oracle.xdo.common.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Writes pixels as a PNG image.
 */
public class PNGImageEncoder
{
  private final OutputStream mOut;

  public PNGImageEncoder(OutputStream out)
  {
    mOut = out;
  }

  /**
   * @param argb   pixels, 0xAARRGGBB, row by row from the top
   * @param width  pixels per row
   * @param height rows
   */
  public void encode(int[] argb, int width, int height) throws IOException
  {
    BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    // argb must hold at least width × height values; a scansize of width means rows are packed
    // without padding.
    img.setRGB(0, 0, width, height, argb, 0, width);
    // The stream is left open for the caller to close.
    ImageIO.write(img, "png", mOut);
  }
}

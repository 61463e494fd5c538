package oracle.xdo.common.image;

import java.awt.image.BufferedImage;

import oracle.xdo.template.fo.datatype.ClipRect;

/**
 * Cuts the visible part out of an image's pixels.
 */
public class ImageClipper
{
  private final byte[] mRGB;
  private final int mWidth;
  private final int mHeight;

  /**
   * @param rgb    pixels, 3 bytes each (ImageReader.getRGBData())
   * @param width  pixels per row
   * @param height rows
   */
  public ImageClipper(byte[] rgb, int width, int height)
  {
    mRGB = rgb;
    mWidth = width;
    mHeight = height;
  }

  /**
   * PNG of the part of the image the clip leaves visible, null if nothing is left.
   */
  public byte[] getClippedPNGImage(ClipRect clip)
  {
    // The clip may reach outside the image and is cut to its bounds: x -5 and width 20 on a
    // 10-pixel-wide image give x0 0 and w 10.
    int x0 = Math.max(0, clip.getX());
    int y0 = Math.max(0, clip.getY());
    int w = Math.min(mWidth, clip.getX() + clip.getWidth()) - x0;
    int h = Math.min(mHeight, clip.getY() + clip.getHeight()) - y0;
    // Too few bytes for width × height pixels gives null, not an index error.
    if (mRGB == null || w <= 0 || h <= 0 || mRGB.length < mWidth * mHeight * 3)
    {
      return null;
    }
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < h; y++)
    {
      for (int x = 0; x < w; x++)
      {
        int i = ((y0 + y) * mWidth + x0 + x) * 3;
        img.setRGB(x, y, (mRGB[i] & 0xff) << 16 | (mRGB[i + 1] & 0xff) << 8 | (mRGB[i + 2] & 0xff));
      }
    }
    return ImageReader.toPNG(img);
  }
}

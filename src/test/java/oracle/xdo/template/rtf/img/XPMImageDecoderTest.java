/*
 * Decodes a two-by-two XPM pixmap and checks, by drawing it into an ARGB buffer, that each pixel
 * gets its mapped opaque color.
 */
package oracle.xdo.template.rtf.img;

import static org.junit.Assert.assertEquals;

import java.awt.Image;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class XPMImageDecoderTest
{
  @Test
  public void decodesAPixmap()
  {
    System.setProperty("java.awt.headless", "true");
    // Header: width 2, height 2, two colors, one character a pixel; rows rb and br make a
    // checkerboard.
    String[] xpm = { "2 2 2 1", "r c #FF0000", "b c #0000FF", "rb", "br" };
    Image img = XPMImageDecoder.XpmToImage(xpm);
    BufferedImage bi = new BufferedImage(2, 2, BufferedImage.TYPE_INT_ARGB);
    bi.getGraphics().drawImage(img, 0, 0, null);
    assertEquals(0xffff0000, bi.getRGB(0, 0));
    assertEquals(0xff0000ff, bi.getRGB(1, 0));
    assertEquals(0xff0000ff, bi.getRGB(0, 1));
    assertEquals(0xffff0000, bi.getRGB(1, 1));
  }
}

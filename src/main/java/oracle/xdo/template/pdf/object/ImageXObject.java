/*
 * Builds a PDF image XObject from image bytes that are read in full from a stream. JPEG data goes
 * into the stream unchanged, with its size and colour space taken from the frame header. Other
 * formats that ImageIO can decode are flattened onto white, packed as 8-bit RGB and deflated.
 * toString writes the whole object text, and getObjRef gives the reference that other objects use
 * to point at it.
 */
package oracle.xdo.template.pdf.object;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import oracle.xdo.common.pdf.filter.DeflateFilter;

/**
 *  An image XObject made from image data: JPEG is kept as it is (DCTDecode), other formats
 *  readable by ImageIO become Flate-compressed RGB (transparent parts on white).
 */
public class ImageXObject
{
  private String mHeader;
  private int mWidth;
  private int mHeight;
  private String mDict;
  private String mData;

  /**
   *  objID: "n g obj".
   */
  public ImageXObject(String objID, InputStream in) throws IOException
  {
    mHeader = objID;
    byte[] data = in.readAllBytes();
    // Bytes FF D8 (start of image) mark JPEG; any other data goes through ImageIO.
    if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8)
    {
      int components = jpegFrame(data);
      String cs = components == 1 ? "/DeviceGray" : components == 4 ? "/DeviceCMYK" : "/DeviceRGB";
      // The /Decode array inverts all four CMYK components.
      mDict = "/ColorSpace " + cs + " /BitsPerComponent 8 /Filter /DCTDecode"
        + (components == 4 ? " /Decode [1 0 1 0 1 0 1 0]" : "");
    }
    else
    {
      BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
      if (img == null)
        throw new IOException("Image format not supported");
      mWidth = img.getWidth();
      mHeight = img.getHeight();
      byte[] rgb = new byte[mWidth * mHeight * 3];
      int i = 0;
      for (int y = 0; y < mHeight; y++)
        for (int x = 0; x < mWidth; x++)
        {
          int p = img.getRGB(x, y);
          // Blends each channel over white by alpha: a=255 keeps the channel and a=0 gives 255.
          // Channel 0 at a=128 gives (0 + 255*127)/255 = 127.
          int a = p >>> 24;
          for (int shift = 16; shift >= 0; shift -= 8)
            rgb[i++] = (byte)((((p >> shift) & 0xff) * a + 255 * (255 - a)) / 255);
        }
      data = DeflateFilter.deflate(rgb);
      mDict = "/ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode";
    }
    // ISO-8859-1 maps each byte to one char, so mData.length() is the byte count written as
    // /Length.
    mData = new String(data, "ISO-8859-1");
  }

  public String getObjRef()
  {
    return mHeader.substring(0, mHeader.lastIndexOf("obj")).trim() + " R";
  }

  public int getWidth()
  {
    return mWidth;
  }

  public int getHeight()
  {
    return mHeight;
  }

  public String toString()
  {
    return mHeader + "\r\n<< /Type /XObject /Subtype /Image /Width " + mWidth + " /Height "
      + mHeight + " " + mDict + " /Length " + mData.length() + " >>\r\nstream\r\n" + mData
      + "\r\nendstream\r\nendobj\r\n";
  }

  /** Read the size from the JPEG frame header; returns the number of components. */
  private int jpegFrame(byte[] d) throws IOException
  {
    int i = 2;
    while (i + 9 < d.length)
    {
      if ((d[i] & 0xff) != 0xff)
      {
        i++;
        continue;
      }
      int marker = d[i + 1] & 0xff;
      int len = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
      // Start-of-frame markers are C0 to CF, leaving out C4, C8 and CC; after the marker come the
      // length, precision, height, width and component count.
      if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc)
      {
        mHeight = ((d[i + 5] & 0xff) << 8) | (d[i + 6] & 0xff);
        mWidth = ((d[i + 7] & 0xff) << 8) | (d[i + 8] & 0xff);
        return d[i + 9] & 0xff;
      }
      // Other segments are skipped by their length, which counts its own two bytes: a segment at 2
      // with length 16 moves i to 20.
      i += 2 + len;
    }
    throw new IOException("JPEG without frame header");
  }
}

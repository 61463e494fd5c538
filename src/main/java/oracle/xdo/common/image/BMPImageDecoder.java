package oracle.xdo.common.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Decodes a device-independent bitmap: a BMP file, or a bare DIB (bitmap info header, colour
 * table and bits, as Windows metafiles hold them).
 */
public class BMPImageDecoder
{
  private static final int FILE_HEADER = 14;

  private final InputStream mIn;
  private final int mLength;
  private byte[] mData;      // as a BMP file
  private int mWidth;
  private int mHeight;

  public BMPImageDecoder(InputStream in, int length)
  {
    mIn = in;
    mLength = length;
  }

  /**
   * Read the data and its header: width and height.
   */
  public void decodeHeader() throws IOException
  {
    // Decodes only once: later calls, including the one in decodeData, reuse the bytes already
    // read.
    if (mData != null)
    {
      return;
    }
    byte[] data = new byte[mLength];
    // Reads exactly mLength bytes; a shorter stream throws EOFException.
    new DataInputStream(mIn).readFully(data);
    // Without the 'BM' signature the data is taken as a bare DIB and given a file header, so
    // ImageIO can read it.
    if (data.length < 2 || data[0] != 'B' || data[1] != 'M')
    {
      data = addFileHeader(data);
    }
    // The info header size, width and height must lie within the data.
    if (data.length < FILE_HEADER + 12)
    {
      throw new IOException("Bitmap too short");
    }
    // An info header of 12 bytes is the OS/2 core header, whose width and height are 16-bit.
    if (le(data, FILE_HEADER, 4) == 12)
    {
      // OS/2 core header
      mWidth = le(data, FILE_HEADER + 4, 2);
      mHeight = le(data, FILE_HEADER + 6, 2);
    }
    else
    {
      mWidth = le(data, FILE_HEADER + 4, 4);
      // A negative height marks a top-down bitmap; the row count is its magnitude.
      mHeight = Math.abs(le(data, FILE_HEADER + 8, 4));
    }
    mData = data;
  }

  /**
   * The pixels, 0xAARRGGBB, row by row from the top.
   */
  public int[] decodeData() throws IOException
  {
    decodeHeader();
    BufferedImage img;
    try
    {
      img = ImageIO.read(new ByteArrayInputStream(mData));
    }
    catch (RuntimeException e)
    {
      throw new IOException("Bad bitmap: " + e.getMessage(), e);
    }
    if (img == null)
    {
      throw new IOException("Not a bitmap");
    }
    return img.getRGB(0, 0, mWidth, mHeight, null, 0, mWidth);
  }

  public int getWidth()
  {
    return mWidth;
  }

  public int getHeight()
  {
    return mHeight;
  }

  // BITMAPFILEHEADER before a bare DIB; the bits start after the info header and colour table
  private static byte[] addFileHeader(byte[] dib) throws IOException
  {
    if (dib.length < 12)
    {
      throw new IOException("Bitmap too short");
    }
    int headerSize = le(dib, 0, 4);
    int offset;
    if (headerSize == 12)
    {
      int bits = le(dib, 10, 2);
      // Core headers have 3-byte colour entries: 8 bits gives 12 + 3 × 256 = 780.
      offset = 12 + (bits <= 8 ? 3 << bits : 0);
    }
    else
    {
      if (dib.length < 40)
      {
        throw new IOException("Bitmap too short");
      }
      int bits = le(dib, 14, 2);
      int compression = le(dib, 16, 4);
      int colours = le(dib, 32, 4);
      // Zero colours used means the full palette for up to 8 bits, e.g. 1 << 4 = 16 entries for 4
      // bits.
      if (colours == 0 && bits <= 8)
      {
        colours = 1 << bits;
      }
      offset = headerSize + 4 * colours;
      if (headerSize == 40 && compression == 3)
      {
        offset += 12;           // BI_BITFIELDS masks
      }
    }
    byte[] bmp = new byte[FILE_HEADER + dib.length];
    bmp[0] = 'B';
    bmp[1] = 'M';
    putLE(bmp, 2, bmp.length);
    // The bits offset counts from the start of the file, so the 14-byte file header is added.
    putLE(bmp, 10, FILE_HEADER + offset);
    System.arraycopy(dib, 0, bmp, FILE_HEADER, dib.length);
    return bmp;
  }

  private static int le(byte[] b, int off, int len)
  {
    int v = 0;
    for (int i = len - 1; i >= 0; i--)
    {
      v = v << 8 | (b[off + i] & 0xff);
    }
    return v;
  }

  private static void putLE(byte[] b, int off, int v)
  {
    for (int i = 0; i < 4; i++)
    {
      b[off + i] = (byte) (v >> (8 * i));
    }
  }
}

package oracle.xdo.generator.pdf;

import java.io.IOException;
import java.io.OutputStream;

import oracle.xdo.common.pdf.filter.DeflateFilter;

/**
 * An image XObject. JPEG data is passed through (DCTDecode); other images are given as
 * decoded 8-bit RGB or gray samples and written Flate-compressed, optionally with a soft
 * mask image for their alpha channel.
 */
public class PDFImage extends PDFObject
{
  /** image types; the first four are the formats of common.image.ImageReader */
  public static final int TYPE_JPEG = 0;
  public static final int TYPE_GIF = 1;
  public static final int TYPE_PNG = 2;
  public static final int TYPE_BMP = 3;
  /** a gray image, such as a soft mask */
  public static final int TYPE_GRAY = -1;

  private String mName;
  private int mWidth;
  private int mHeight;
  private int mType;
  private byte[] mData;
  private boolean mIsJPEG;
  private String mColorSpace = "/DeviceRGB";
  private String mDecode;
  private PDFImage mSMask;

  public PDFImage(int objNo, int genNo, String name, int width, int height, int type)
  {
    mObjNo = objNo;
    mGenNo = genNo;
    mName = name;
    mWidth = width;
    mHeight = height;
    mType = type;
  }

  public String getName()
  {
    return mName;
  }

  public int getWidth()
  {
    return mWidth;
  }

  public int getHeight()
  {
    return mHeight;
  }

  public int getType()
  {
    return mType;
  }

  /** JPEG file bytes, embedded as they are. */
  public void setJPEGData(byte[] jpeg)
  {
    mData = jpeg;
    mIsJPEG = true;
    // One component gives gray and four give CMYK. Anything else, including a file with no SOF
    // found, is treated as RGB.
    int comps = jpegComponents(jpeg);
    if (comps == 1) {
      mColorSpace = "/DeviceGray";
    } else if (comps == 4) {
      mColorSpace = "/DeviceCMYK";
      // Adobe's CMYK JPEGs store inverted samples
      if (hasAdobeMarker(jpeg))
        mDecode = "[1 0 1 0 1 0 1 0]";
    } else {
      mColorSpace = "/DeviceRGB";
    }
  }

  /** Samples, 3 bytes per pixel, row by row from the top. */
  public void setRGBData(byte[] rgb)
  {
    mData = rgb;
    mIsJPEG = false;
    mColorSpace = "/DeviceRGB";
  }

  /** Samples, 1 byte per pixel, row by row from the top. */
  public void setGrayData(byte[] gray)
  {
    mData = gray;
    mIsJPEG = false;
    mColorSpace = "/DeviceGray";
  }

  /** A gray image giving the alpha of each pixel of this one. */
  public void setSMask(PDFImage smask)
  {
    mSMask = smask;
  }

  public PDFImage getSMask()
  {
    return mSMask;
  }

  // number of components from the first SOFn marker, 3 if none is found
  private static int jpegComponents(byte[] d)
  {
    // Starts past the two-byte SOI marker that opens every JPEG file.
    int i = 2;
    // Keeps d[i + 9], the component count of an SOF segment (FF, Cn, 2-byte length, precision,
    // 2-byte height, 2-byte width, count), inside the array.
    while (i + 9 < d.length) {
      if ((d[i] & 0xff) != 0xff) {
        i++;
        continue;
      }
      int marker = d[i + 1] & 0xff;
      // C4, C8 and CC fall in the SOFn range but are not frame headers, so they are skipped like
      // any other segment.
      if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc)
        return d[i + 9] & 0xff;
      // These markers have no length field. A run of FF fill bytes advances one byte at a time.
      if (marker == 0xd8 || marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7) || marker == 0xff) {
        i += marker == 0xff ? 1 : 2;
        continue;
      }
      // The length counts its own two bytes but not the marker, so a segment at 2 with length 16
      // puts the next marker at 20.
      int len = ((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff);
      i += 2 + len;
    }
    return 3;
  }

  private static boolean hasAdobeMarker(byte[] d)
  {
    // An APP14 segment (FF EE) carries "Adobe" after its two length bytes. Only the first 64 KiB
    // are searched.
    for (int i = 0; i + 11 < d.length && i < 65536; i++) {
      if ((d[i] & 0xff) == 0xff && (d[i + 1] & 0xff) == 0xee
          && d[i + 4] == 'A' && d[i + 5] == 'd' && d[i + 6] == 'o' && d[i + 7] == 'b' && d[i + 8] == 'e')
        return true;
    }
    return false;
  }

  public long output(OutputStream out) throws IOException
  {
    // Null data writes an empty stream instead of failing.
    byte[] data = mData == null ? new byte[0] : mData;
    String filter = null;
    if (mIsJPEG) {
      filter = "/DCTDecode";
    } else if (mDoCompress) {
      data = DeflateFilter.deflate(data);
      filter = "/FlateDecode";
    }
    // Compression comes before encryption because readers decrypt first and then decode. /Length
    // below is the size after both.
    data = encrypt(data);

    printL(getIDString() + "obj");
    printL("<<");
    printL("/Type /XObject");
    printL("/Subtype /Image");
    printL("/Width " + mWidth);
    printL("/Height " + mHeight);
    printL("/ColorSpace " + mColorSpace);
    printL("/BitsPerComponent 8");
    if (mDecode != null)
      printL("/Decode " + mDecode);
    // The mask is referenced by object number, so it has to be output as an object of its own.
    if (mSMask != null)
      printL("/SMask " + mSMask.getIDString() + "R");
    if (filter != null)
      printL("/Filter " + filter);
    printL("/Length " + data.length);
    printL(">>");
    printL("stream");
    printB(data);
    printL("");
    printL("endstream");
    printL("endobj");
    byte[] bytes = getBytes();
    out.write(bytes);
    return bytes.length;
  }
}

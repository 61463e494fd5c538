package oracle.xdo.template.rtf.img.wmf2svg;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;

import oracle.xdo.common.image.ImageFilter;
import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.PDFPropertyProvider;
import oracle.xdo.template.rtf.img.wmf2svg.wmfrecords.WMFRecord;
import oracle.xdo.template.rtf.img.wmf2svg.wmfrecords.WMFRecordHandler;
import oracle.xdo.template.rtf.img.wmf2svg.wmfrecords.WMFRecordManager;

/**
 * Converts a Windows metafile to SVG with the record handlers of WMFRecordManager: reads the
 * header (the placeable header gives the size in points), then hands each record to its handler,
 * which draws into an SVGWriter. The SVG (with its svg element and a clip to the picture when
 * the header is rendered) goes to the writer given.
 */
public class WMF2SVGConverter
{
  private final InputStream mIn;
  private final PrintWriter mOut;
  private float mWidth;
  private float mHeight;
  private PDFPropertyProvider mProvider;
  private boolean mRenderHeader = true;
  private float mOffsetX = 0f;
  private float mOffsetY = 0f;
  private float mScaleX = 1f;
  private float mScaleY = 1f;
  private boolean mWordArt = false;
  private ImageFilter[] mFilters;
  private WMFRecordManager mManager;

  public WMF2SVGConverter(InputStream in, Writer out, float width, float height)
  {
    mIn = in;
    mOut = new PrintWriter(out);
    mWidth = width;
    mHeight = height;
  }

  public void setPDFPropertyProvider(PDFPropertyProvider provider)
  {
    mProvider = provider;
  }

  public void setRenderHeader(boolean renderHeader)
  {
    mRenderHeader = renderHeader;
  }

  /**
   * Where the picture is drawn (points), for a picture inside a shape.
   */
  public void setLocation(float x, float y)
  {
    mOffsetX = x;
    mOffsetY = y;
  }

  public void setScale(float x, float y)
  {
    mScaleX = x;
    mScaleY = y;
  }

  public void setWordArt(boolean wordArt)
  {
    mWordArt = wordArt;
  }

  public void setColorFilters(ImageFilter[] filters)
  {
    mFilters = filters;
  }

  public void process() throws IOException
  {
    mManager = new WMFRecordManager(mIn, mWidth, mHeight);
    mManager.readHeader();
    // The header's size replaces the constructor's only when both are positive.
    if (mManager.getWidth() > 0 && mManager.getHeight() > 0)
    {
      mWidth = mManager.getWidth();
      mHeight = mManager.getHeight();
    }
    mManager.initContext(mOffsetX, mOffsetY, mScaleX, mScaleY, mFilters);
    // the first context of the stack, which RESTOREDC returns to
    mManager.pushDeviceContextStack();
    mManager.setWordArt(mWordArt);

    SVGWriter svg = new SVGWriter(mProvider);
    // The record buffer has a capacity of at least 16, even when the header gives a smaller
    // maximum record size.
    WMFRecord rec = new WMFRecord(Math.max(16, mManager.getMaxRecordSize()));
    try
    {
      // A failed read or a record of type 0, the end-of-file record, ends the loop.
      while (mManager.readRecord(rec) == WMFRecord.SUCCESS && rec.getType() != 0)
      {
        int size = rec.getSize();
        WMFRecordHandler handler =
          mManager.queryHandler(rec.getType(), Arrays.copyOf(rec.getData(), Math.max(0, size - 3)), size);
        if (handler != null)
          handler.process(svg);
      }
    }
    catch (IOException e)
    {
      // the metafile ends without an EOF record
      Logger.log(this, "Metafile ends early: " + e, Logger.EVENT);
    }
    finally
    {
      // Closed whether the loop ends normally or with an exception.
      mManager.close();
    }

    if (mRenderHeader)
    {
      // The width and height are in points and the view box uses the same numbers, so one user
      // unit is one point.
      mOut.print("<svg width=\"" + mWidth + "pt\" height=\"" + mHeight + "pt\" viewBox=\"0 0 " + mWidth + ' '
                 + mHeight + "\">");
      mOut.print("<clipPath id=\"GobalClip\">\n  <path d=\"M 0 0 L " + mWidth + " 0 L " + mWidth + " " + mHeight
                 + "  L 0 " + mHeight + " z\" clip-rule=\"evenodd\" />\n</clipPath>\n"
                 + "<g clip-path=\"url(#GobalClip)\">\n");
    }
    // Without the header only the fragment is written, and the caller supplies the svg element
    // around it.
    mOut.print(svg.toString());
    if (mRenderHeader)
    {
      mOut.println("</g>");
      mOut.println("</svg>");
    }
    mOut.flush();
  }

  /**
   * The x scale of logical units to points of the last context.
   */
  public float getContextDX()
  {
    // Gives 1 before process has run or when there is no context.
    return mManager != null && mManager.getWMFContext() != null ? mManager.getWMFContext().getDX() : 1;
  }

  public float getContextDY()
  {
    return mManager != null && mManager.getWMFContext() != null ? mManager.getWMFContext().getDY() : 1;
  }
}

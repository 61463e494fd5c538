package oracle.xdo.template.rtf.img.wmf2svg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import oracle.xdo.common.image.ImageFilter;
import oracle.xdo.template.rtf.PDFPropertyProvider;
import oracle.xdo.template.rtf.img.wmf2svg.wmfrecords.WMFRecord;
import oracle.xdo.template.rtf.img.wmf2svg.wmfrecords.WMFRecordHandler;
import oracle.xdo.template.rtf.img.wmf2svg.wmfrecords.WMFRecordManager;

/**
 * Converts a WMF to SVG: reads the header and each record, and lets the record's handler write
 * its SVG. Width and height (points) are replaced by the size of a placeable header.
 */
public class WMF2SVGConverter {
  private final InputStream mIn;
  private final Writer mOut;
  private final float mWidth;
  private final float mHeight;

  private PDFPropertyProvider mProvider;
  private boolean mRenderHeader = true;
  private float mOffsetX = 0;
  private float mOffsetY = 0;
  private float mScaleX = 1;
  private float mScaleY = 1;
  private boolean mWordArt = false;
  private ImageFilter[] mColorFilters;

  private WMFRecordManager mRecMgr;

  public WMF2SVGConverter(InputStream in, Writer out, float width, float height) {
    mIn = in;
    mOut = out;
    mWidth = width;
    mHeight = height;
  }

  public void setPDFPropertyProvider(PDFPropertyProvider provider) { mProvider = provider; }

  public void setRenderHeader(boolean renderHeader) { mRenderHeader = renderHeader; }

  public void setLocation(float x, float y) {
    mOffsetX = x;
    mOffsetY = y;
  }

  public void setScale(float x, float y) {
    mScaleX = x;
    mScaleY = y;
  }

  public void setWordArt(boolean wordArt) { mWordArt = wordArt; }

  public void setColorFilters(ImageFilter[] filters) { mColorFilters = filters; }

  public void process() throws IOException {
    mRecMgr = new WMFRecordManager(mIn, mWidth, mHeight);
    try {
      mRecMgr.setWordArt(mWordArt);
      mRecMgr.readHeader();
      mRecMgr.initContext(mOffsetX, mOffsetY, mScaleX, mScaleY, mColorFilters);
      // the first context stays at the bottom of the stack: RESTOREDC pops back to it
      mRecMgr.pushDeviceContextStack();
      SVGWriter writer = new SVGWriter(mRecMgr, mProvider);
      WMFRecord rec = new WMFRecord(Math.max(mRecMgr.getMaxRecordSize(), 16));
      while (true) {
        try {
          if (mRecMgr.readRecord(rec) != WMFRecord.SUCCESS) {
            break;
          }
        } catch (EOFException e) {
          break;
        }
        if (rec.getType() == 0 || rec.getSize() < 3) {
          break;
        }
        short[] data = new short[rec.getSize() - 3];
        System.arraycopy(rec.getData(), 0, data, 0, data.length);
        WMFRecordHandler handler = mRecMgr.queryHandler(rec.getType(), data, rec.getSize());
        if (handler != null) {
          handler.process(writer);
        }
      }
      writer.write(mOut, mRecMgr.getWidth(), mRecMgr.getHeight(), mRenderHeader);
    } finally {
      mRecMgr.close();
    }
  }

  public float getContextDX() {
    return (mRecMgr != null && mRecMgr.getWMFContext() != null) ? mRecMgr.getWMFContext().getDX() : 1;
  }

  public float getContextDY() {
    return (mRecMgr != null && mRecMgr.getWMFContext() != null) ? mRecMgr.getWMFContext().getDY() : 1;
  }
}

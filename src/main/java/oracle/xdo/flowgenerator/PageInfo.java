/*
 * Holds the page geometry, in points, that a page layout uses. It is saved as a fixed record of
 * eight floats (32 bytes) in the field order below, and readData reads it back in that same order.
 */
package oracle.xdo.flowgenerator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import oracle.xdo.common.io.tree.LeafDataFactory;

/**
 * Page size, margins and header/footer distances from the page edge, all in points. The
 * no-argument instance is a US Letter page with one-inch margins.
 */
public class PageInfo {

  /**
   * At 72 points per inch, 612 by 792 points is 8.5 by 11 inches, and each 72-point margin is one
   * inch.
   */
  private float mPageWidth = 612f;
  private float mPageHeight = 792f;
  private float mTopMargin = 72f;
  private float mBottomMargin = 72f;
  private float mStartMargin = 72f;
  private float mEndMargin = 72f;
  /**
   * A distance of 36 points is half an inch from the page edge, which is less than the 72-point
   * top and bottom margins.
   */
  private float mHeaderFromEdge = 36f;
  private float mFooterFromEdge = 36f;

  public PageInfo() {
  }

  /**
   * All values are stored as given, with no check that the margins leave any room on the page.
   */
  public PageInfo(float pageWidth, float pageHeight, float topMargin, float bottomMargin,
                  float startMargin, float endMargin, float headerFromEdge,
                  float footerFromEdge) {
    mPageWidth = pageWidth;
    mPageHeight = pageHeight;
    mTopMargin = topMargin;
    mBottomMargin = bottomMargin;
    mStartMargin = startMargin;
    mEndMargin = endMargin;
    mHeaderFromEdge = headerFromEdge;
    mFooterFromEdge = footerFromEdge;
  }

  public float getPageWidth() {
    return mPageWidth;
  }

  public float getPageHeight() {
    return mPageHeight;
  }

  public float getTopMargin() {
    return mTopMargin;
  }

  public float getBottomMargin() {
    return mBottomMargin;
  }

  public float getStartMargin() {
    return mStartMargin;
  }

  public float getEndMargin() {
    return mEndMargin;
  }

  public float getHeaderFromEdge() {
    return mHeaderFromEdge;
  }

  public float getFooterFromEdge() {
    return mFooterFromEdge;
  }

  /**
   * Each float is 4 bytes. The order must match writeData exactly, because nothing in the record
   * identifies the fields.
   */
  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    mPageWidth = in.readFloat();
    mPageHeight = in.readFloat();
    mTopMargin = in.readFloat();
    mBottomMargin = in.readFloat();
    mStartMargin = in.readFloat();
    mEndMargin = in.readFloat();
    mHeaderFromEdge = in.readFloat();
    mFooterFromEdge = in.readFloat();
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    out.writeFloat(mPageWidth);
    out.writeFloat(mPageHeight);
    out.writeFloat(mTopMargin);
    out.writeFloat(mBottomMargin);
    out.writeFloat(mStartMargin);
    out.writeFloat(mEndMargin);
    out.writeFloat(mHeaderFromEdge);
    out.writeFloat(mFooterFromEdge);
  }
}

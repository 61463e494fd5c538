package oracle.xdo.template.fo.area;

import oracle.xdo.template.fo.datatype.AreaRectangle;

/**
 * The room a parent area offers a child: the rectangle (relative to the parent's content box),
 * the start/end indents in force (-1 = none) and a predefined width/height (-1 = none).
 */
public class AreaInfo
{
  public AreaRectangle mRectangle;
  public int mStartIndent = -1;
  public int mEndIndent = -1;
  public int mPredefinedWidth = -1;
  public int mPredefinedHeight = -1;

  public AreaInfo()
  {
    mRectangle = new AreaRectangle();
  }

  public AreaInfo(AreaRectangle rect)
  {
    // The rectangle is kept as given, not copied, so the caller and this info share one rectangle.
    mRectangle = rect;
  }
}

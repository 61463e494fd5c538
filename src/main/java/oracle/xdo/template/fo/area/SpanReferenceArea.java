package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.Direction;
import oracle.xdo.template.fo.datatype.Edge;

/**
 * A run of the main reference area with the same span: its columns are normal-flow reference
 * areas side by side (a spanning run has one column as wide as the page body).
 */
public class SpanReferenceArea extends AreaObject
{
  public boolean mIsSpan;
  private byte mColumnCount;
  private int mColumnGap;
  private boolean mCurrentHandedOut;

  public SpanReferenceArea(AreaInfo aInfo, Direction dir, Edge edge, byte columnCount, int columnGap)
  {
    mDir = dir;
    mEdge = edge;
    // A count below 1 is taken as one column, which keeps the width division in
    // createNormalFlowRefArea from dividing by zero.
    mColumnCount = columnCount < 1 ? 1 : columnCount;
    mColumnGap = columnGap;
    mCombinedRect = new CombinedRectangle(aInfo.mRectangle, null, null, null, 0);
  }

  public void setSpanInfo(boolean span)
  {
    mIsSpan = span;
  }

  private int columns()
  {
    // A spanning run always has a single column, whatever the column count.
    return mIsSpan ? 1 : mColumnCount;
  }

  /** The column area not handed out yet (the first one is made on demand), or null. */
  public BlockArea getNextArea(boolean span)
  {
    // The first call makes column 0. After that, null is returned once the last column has been
    // handed out.
    if (mChildren.isEmpty())
      return createNormalFlowRefArea(span);
    if (mCurrentHandedOut)
      return null;
    mCurrentHandedOut = true;
    return (BlockArea) mChildren.lastElement();
  }

  public boolean hasMoreColumn()
  {
    return mChildren.size() < columns();
  }

  /** Makes the next column and hands it out. */
  public BlockArea createNormalFlowRefArea(boolean span)
  {
    int cols = columns();
    int idx = mChildren.size();
    // Columns share the content width less the gaps. For example, width 500000, 3 columns and gap
    // 10000 give w = (500000 - 20000) / 3 = 160000, and column 2 starts at x = 2 * 170000 =
    // 340000. Integer division leaves any remainder unused at the right.
    int w = (mCombinedRect.getContentWidth() - (cols - 1) * mColumnGap) / cols;
    AreaRectangle r = new AreaRectangle(idx * (w + mColumnGap), 0, w,
                                        mCombinedRect.getContentHeight());
    NormalFlowReferenceArea area = new NormalFlowReferenceArea(r, mDir, mEdge);
    area.mCombinedRect.setAreaLocation(r.x, 0);
    area.mParent = this;
    mChildren.addElement(area);
    mCurrentHandedOut = true;
    return area;
  }

  /** The span becomes as high as its fullest column. */
  public void updateRectangle(byte stackDir)
  {
    int h = 0;
    for (int i = 0; i < mChildren.size(); i++)
    {
      AreaObject col = (AreaObject) mChildren.elementAt(i);
      // Each column is sized first, with stack direction 1, so its height is current before the
      // maximum is taken.
      col.updateRectangle((byte) 1);
      h = Math.max(h, col.mCombinedRect.getAreaHeight());
    }
    // A span without columns gets content height 0.
    mCombinedRect.setContentHeight(h);
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.SPAN_REFERENCE;
  }
}

package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.Direction;
import oracle.xdo.template.fo.datatype.TextAlign;

/**
 * One line of a block: inline areas side by side on a common baseline, aligned by the block's
 * text-align (justify spreads the free space over the gaps between the areas).
 */
public class LineArea extends AreaObject
{
  private TextAlign mAlign;
  /**
   * A line counts as last until told otherwise, and a last line is never justified.
   */
  private boolean mLastLine = true;
  /** whether the line ends at a line feed of the text rather than for lack of room */
  public boolean mEndsWithBreak;

  public LineArea(AreaInfo aInfo, TextAlign align)
  {
    mAlign = align;
    // The line spans the full offered width and has no height until updateRectangle.
    mCombinedRect = new CombinedRectangle(new AreaRectangle(aInfo.mRectangle.x, aInfo.mRectangle.y,
                                          aInfo.mRectangle.width, 0), null, null, null, 0);
  }

  public void setLastLine(boolean last)
  {
    mLastLine = last;
  }

  /** Room left on the line. */
  public int getRemainingWidth()
  {
    // Negative when the children overfill the line.
    return mCombinedRect.getContentWidth() - usedInlineSize();
  }

  public AreaInfo getAvailableAreaInfo(int dir)
  {
    AreaInfo info = super.getAvailableAreaInfo(0);
    // Children are offered unlimited height, since the line takes the height of its content. Half
    // of MAX_VALUE lets y be added without overflow.
    info.mRectangle.height = Integer.MAX_VALUE / 2;
    return info;
  }

  /**
   * Puts the children on a common baseline, the line as high as its tallest part, and moves them
   * for the alignment.
   */
  public void updateRectangle(byte stackDir)
  {
    int n = mChildren.size();
    // The common baseline is the largest baseline offset among the children.
    int base = 0;
    for (int i = 0; i < n; i++)
      base = Math.max(base, ((AreaObject) mChildren.elementAt(i)).mBaselinePos);
    int height = 0;
    for (int i = 0; i < n; i++)
    {
      AreaObject a = (AreaObject) mChildren.elementAt(i);
      // Moves each child so that its baseline lands on base: base 9000 and a child with baseline
      // 7000 at y 0 move it down 2000.
      int dy = base - a.mBaselinePos - a.mCombinedRect.getAreaY();
      a.mCombinedRect.moveLocation(0, dy);
      // The line is as high as the lowest child bottom.
      height = Math.max(height, a.mCombinedRect.getAreaY() + a.mCombinedRect.getAreaHeight());
    }
    mBaselinePos = base;
    mCombinedRect.setContentHeight(height);
    align();
  }

  private void align()
  {
    int free = getRemainingWidth();
    int n = mChildren.size();
    // Overfull and empty lines keep their positions, as do lines with no alignment.
    if (free <= 0 || n == 0 || mAlign == null)
      return;
    // Whether start or end means right depends on the inline direction.
    boolean rtl = mDir != null && mDir.getInlineDir() == Direction.RL;
    int shift = 0;
    if (mAlign.mAlign == TextAlign.CENTER)
      shift = free / 2;
    else if (mAlign.isRight(rtl))
      shift = free;
    else if (mAlign.mAlign == TextAlign.JUSTIFY && !mLastLine && n > 1)
    {
      // Child i moves by free*i/(n-1), so the last one ends at the right edge. With free 3000 and
      // 4 children the shifts are 0, 1000, 2000, 3000.
      for (int i = 1; i < n; i++)
        ((AreaObject) mChildren.elementAt(i)).mCombinedRect.changeX((int) ((long) free * i / (n - 1)));
      return;
    }
    if (shift != 0)
      for (int i = 0; i < n; i++)
        ((AreaObject) mChildren.elementAt(i)).mCombinedRect.changeX(shift);
  }

  protected boolean isInlineContent()
  {
    return true;
  }

  protected boolean isEmptyArea()
  {
    return mChildren.isEmpty();
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    int n = mChildren.size();
    for (int i = 0; i < n; i++)
      ((AreaObject) mChildren.elementAt(i)).doFlowOutput(gen);
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.LINE;
  }
}

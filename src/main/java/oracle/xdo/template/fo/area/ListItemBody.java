/*
 * Body area of a list item. Its constructor works on the rectangle that ListItem offered and
 * changes it in place, so the caller's AreaInfo sees the new x and width. It rebuilds the combined
 * rectangle from the adjusted rectangle.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.FOProperties;

public class ListItemBody extends InlineArea
{
  public ListItemBody(AreaTree aTree,
                      AreaInfo aInfo,
                      FOProperties prop)
  {
    super(aTree, aInfo, prop);
    String val = prop.getProperty(AttrKey.FO_START_INDENT, "body-start()");
    // When start-indent is absent or body-start(), the indent becomes the x that ListItem computed
    // for the body.
    if (val.equals("body-start()"))
    {
      mStartIndent = aInfo.mRectangle.x;
    }

    // A positive indent moves x to the indent and removes the difference from the width; with x
    // 24000, width 376000 and indent 30000, the result is x 30000 and width 370000.
    if (mStartIndent > 0)
    {
      // indentの幅分だけxを増加させる。その分，widthを現象させる。
      aInfo.mRectangle.width -= (mStartIndent - aInfo.mRectangle.x);
      aInfo.mRectangle.x = mStartIndent;
    }

    if (mEndIndent >= 0)
    {
      CombinedRectangle ar = aTree.getLastReferenceArea();

      // EndIndentの終端からの位置を
      int endx = ar.getContentWidth() - mEndIndent;
      // endx is counted from the start of the last reference area's content, so the width runs
      // from x up to the end-indent boundary.
      aInfo.mRectangle.width = endx - aInfo.mRectangle.x;
    }
    // CombinedRectangleを再計算する。
    mCombinedRect = new CombinedRectangle(aInfo.mRectangle
                                          , mPadding
                                          , mBorder
                                          , mMargin
                                          , mReferenceOrientation);
  }


  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.LIST_ITEM_BODY;
  }
}

/*
 * Label area of a list item, sized from the predefined width that ListItem offers. The constructor
 * derives the end indent when it is label-end(), takes missing predefined sizes from the offered
 * info, and narrows the offered rectangle in place by both indents. updateRectangle later grows
 * the label to enclose its children, with the predefined sizes acting as lower bounds in both
 * steps.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.FOProperties;

public class ListItemLabel extends InlineArea
{
  public ListItemLabel(AreaTree aTree,
                      AreaInfo aInfo,
                      FOProperties prop)
  {
    super(aTree, aInfo, prop);

    String val = prop.getProperty(AttrKey.FO_END_INDENT, "label-end()");
    if (val.equals("label-end()"))
    {
      CombinedRectangle ref = aTree.getLastReferenceArea();
      // label-end() puts the label's end at its start indent plus the offered width; with a
      // reference width of 400000, a start of 0 and a width of 18000, the end indent is 382000.
      mEndIndent = ref.getContentWidth() - (mStartIndent + aInfo.mPredefinedWidth);
    }

    if(mPredefinedHeight < 0)
    {
      // A negative predefined size means none was set on the label itself, so the value offered by
      // ListItem is used.
      mPredefinedHeight = aInfo.mPredefinedHeight;
    }
    if(mPredefinedWidth < 0)
    {
      mPredefinedWidth = aInfo.mPredefinedWidth;
    }

    // Only a positive start indent moves x; zero or negative leaves the offered x alone, although
    // the width below still subtracts it.
    if (mStartIndent > 0)
    {
      aInfo.mRectangle.x = mStartIndent;
    }
    // mPredefinedを元に，rectangle.widthの再計算
    aInfo.mRectangle.width = aInfo.mRectangle.width - mStartIndent - mEndIndent;

    // Labelが複数ラインの場合，mStartIndent，mEndIndentがマイナスで取り得る。
    // その場合，@inline-progression-dimension等が機能しない。
    if(aInfo.mRectangle.width < mPredefinedWidth)
    {
      // An offered width of 400000 with indents of 0 and 382000 leaves 18000; indents that leave
      // less than the predefined width are overridden by that width.
      aInfo.mRectangle.width = mPredefinedWidth;
    }

    // CombinedRectangleを再計算する。
    mCombinedRect = new CombinedRectangle(aInfo.mRectangle
                                          , mPadding
                                          , mBorder
                                          , mMargin
                                          , mReferenceOrientation);
  }

  /**
   * Resizes the label to the furthest right and bottom edges of its children, measured from its
   * own origin. stackDir 1 selects the block direction and any other value the inline direction,
   * but both branches compute the same maxima and set the same sizes.
   */
  public void updateRectangle(byte stackDir)
  {
    int newWidth = 0;
    int newHeight = 0;
    int newBaselinePos = 0;
    byte targetDir;

    if(stackDir == 1)
    {
      targetDir = mDir.getBlockDir();
    }
    else
    {
      targetDir = mDir.getInlineDir();
    }


    int len = mChildren.size();
    for (int i = 0; i < len; i++)
    {
      AreaObject ar = (AreaObject)mChildren.elementAt(i);

      // 後代のエリアが自分のエリアよりもはみ出していた場合，自分を広げてやる
      if (targetDir == 3)
      {
        if (newHeight < (ar.mCombinedRect.getAreaY() + ar.mCombinedRect.getAreaHeight()))
        {
          newHeight = ar.mCombinedRect.getAreaY() + ar.mCombinedRect.getAreaHeight();
        }
        if(newWidth < (ar.mCombinedRect.getAreaX() + ar.mCombinedRect.getAreaWidth()))
        {
          newWidth = (ar.mCombinedRect.getAreaX() + ar.mCombinedRect.getAreaWidth());
        }
        if (newBaselinePos < ar.mBaselinePos)
        {
          newBaselinePos = ar.mBaselinePos;
        }
      } else
      {
        if(newWidth < (ar.mCombinedRect.getAreaX() + ar.mCombinedRect.getAreaWidth()))
        {
          newWidth = ar.mCombinedRect.getAreaX() + ar.mCombinedRect.getAreaWidth();
        }
        if (newHeight < (ar.mCombinedRect.getAreaY() + ar.mCombinedRect.getAreaHeight()))
        {
          newHeight = ar.mCombinedRect.getAreaY() + ar.mCombinedRect.getAreaHeight();
        }

        if (newBaselinePos < ar.mBaselinePos)
        {
          newBaselinePos = ar.mBaselinePos;
        }
      }
    }

    // The predefined height and width act as floors, so content smaller than them never shrinks
    // the label below them.
    if(newHeight < mPredefinedHeight)
    {
      newHeight = mPredefinedHeight;
    }

    // Labelが複数ラインの場合，mStartIndent，mEndIndentがマイナスで取り得る。
    // その場合，@inline-progression-dimension等が機能しない。
    if(newWidth < mPredefinedWidth)
    {
      newWidth = mPredefinedWidth;
    }
    if (targetDir == 3)
    {
      mCombinedRect.setContentHeight(newHeight);
      mCombinedRect.setContentWidth(newWidth);
    } else
    {
      mCombinedRect.setContentHeight(newHeight); // h = logicalに広げる方向
      mCombinedRect.setContentWidth(newWidth);
    }
    // テキストエリアがラインボックスのベースラインポジションを元に
    // テキストの登場位置が決まるため，MIN(mArea.mBaseline)をここに反映するのが望ましい。
  }


  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.LIST_ITEM_LABEL;
  }
}

/*
 * Lays out one list item whose child 0 is the label and child 1 the body. The constructor resolves
 * the provisional distances and the xdofo level and style. getAvailableAreaInfo uses mCurType to
 * alternate between sizing the label and sizing the body, so its calls must come label first, then
 * body. After layout, updateRectangle moves one child so the first-line baselines of label and
 * body agree. doFlowOutput writes label then body between startListItem and endListItem.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.util.Convert;

public class ListItem extends BlockArea
{
  /**
   * LABEL and BODY serve both as the values of the mCurType toggle and as child indexes into
   * mChildren.
   */
  private final static byte LABEL = 0;
  private final static byte BODY = 1;
  public int mBetweenStarts;
  public int mLabelSepration;
  /**
   * Records which child the next getAvailableAreaInfo call will size; being transient, it is not
   * kept by serialization.
   */
  private transient byte mCurType;
  // xdofo extension: list nesting level
  protected int mListLevel;
  // xdofo extension: list style
  protected int mListStyle;

  public ListItem(AreaTree aTree,
                  AreaInfo aInfo,
                  FOProperties prop)
  {
    super(aTree, aInfo, prop);

    // Both distances are resolved against the width offered to the item, so relative values are
    // measured against that width.
    setBetweenStarts(prop, aInfo.mRectangle.width);
    setLabelSeparation(prop, aInfo.mRectangle.width);
    mCurType = LABEL;

    // Get XDOFO specific list properties

    String listLevelStr = prop.getProperty(AttrKey.FO_XDOFO_LIST_LEVEL);
    if (listLevelStr != null)
    {
      // A value that is not an integer makes parseInt throw NumberFormatException; when the
      // property is absent the level stays 0.
      mListLevel = Integer.parseInt(listLevelStr);
    }

    String listStyleStr = prop.getProperty(AttrKey.FO_XDOFO_LIST_STYLE);
    if (listStyleStr != null)
    {
      mListStyle = Integer.parseInt(listStyleStr);
    }

  }

  public void updateRectangle(byte stackDir)
  {
    super.updateRectangle(stackDir);

    byte dir = mDir.getInlineDir();

    // A baseline of 0 means it could not be found on one side, and then nothing is moved.
    int labelBaseline = getLabelBaseline();
    int bodyBaseline  = getBodyBaseline();

    if ((labelBaseline == 0) || (bodyBaseline == 0))
    {
      return;
    }

    InlineArea target = null;
    int diff = 0;
    // The child with the smaller baseline is moved down by the difference; with label 10000 and
    // body 12000, the label moves by 2000.
    if (bodyBaseline > labelBaseline)
    {
      target = (InlineArea)mChildren.elementAt(LABEL);
      diff = bodyBaseline - labelBaseline;
    } else
    {
      target = (InlineArea)mChildren.elementAt(BODY);
      diff = labelBaseline - bodyBaseline;
    }

    if (diff != 0)
    {
      // labelBaselineがbodyBaselineと一致するようにテューニングする

      if (dir == 3)
      {
        // In inline direction 3 the shift is applied along x; in any other direction it is applied
        // along y.
        target.mCombinedRect.moveLocation(diff, 0);
      } else
      {
        target.mCombinedRect.moveLocation(0, diff);
      }
    }
  }

  public AreaInfo getAvailableAreaInfo(int dir)
  {
    AreaInfo aInfo;
    // mAvailableInfo is reused rather than copied, so each call overwrites the object that the
    // previous call returned.
    aInfo = mAvailableInfo;
    // compute the context and onRectangle of the child area
    aInfo.mRectangle = mCombinedRect.getContentRect();
    aInfo.mRectangle.x = 0;
    aInfo.mRectangle.y = 0;

    aInfo.mStartIndent = -1;
    aInfo.mEndIndent   = -1;
    if (mCurType == LABEL)
    {
      // With the defaults of 24pt between starts and 6pt separation, the label gets a predefined
      // width of 24pt minus 6pt, which is 18pt.
      aInfo.mPredefinedWidth = mBetweenStarts - mLabelSepration;
      mCurType = BODY;
    }
    else
    {
      // Unless exactly one child (the label) is present, the block's default info is used with the
      // end indent cleared, and mCurType stays BODY.
      if(mChildren.size() != 1)
      {
        aInfo = super.getAvailableAreaInfo(dir);
        aInfo.mEndIndent = -1;
        return aInfo;
      }

      // BODY(２回目以降)に関しては，endIndentの再計算が必要
      ListItemLabel label = (ListItemLabel)mChildren.elementAt(0);

      // The body starts mBetweenStarts past the label's start indent; with a content width of
      // 400000, a label indent of 0 and 24000 between starts, it gets x 24000 and width 376000.
      aInfo.mRectangle.width = mCombinedRect.getContentWidth()
                                  - label.mStartIndent - mBetweenStarts;
      aInfo.mRectangle.x = mBetweenStarts + label.mStartIndent;

      mCurType = LABEL;
    }
    return aInfo;
  }

  // get space between left edge and left edge of list item body
  private void setBetweenStarts(FOProperties prop, int base)
  {
    // 24pt is used when the property is absent.
    String val = prop.getProperty(AttrKey.FO_PROVISIONAL_DISTANCE_BETWEEN_STARTS, "24pt");
    if (FOProperties.isRelativeNumber(val))
    {
      mBetweenStarts = Convert.convertLength(val, base);
    } else
    {
      mBetweenStarts = Convert.convertLength(val);
    }
  }

  // get space between end of label and start of list item body
  private void setLabelSeparation(FOProperties prop, int base)
  {
    String val = prop.getProperty(AttrKey.FO_PROVISIONAL_LABEL_SEPARATION, "6pt");
    if (FOProperties.isRelativeNumber(val))
    {
      mLabelSepration = Convert.convertLength(val, base);
    } else
    {
      mLabelSepration = Convert.convertLength(val);
    }
  }

  /**
   * Follows the first child of the label down through nested blocks to the first LineArea and
   * returns its baseline. An empty block, a child of an unexpected type or a missing index all
   * yield 0.
   */
  private int getLabelBaseline()
  {
    try
    {
      ListItemLabel label = (ListItemLabel)mChildren.elementAt(0);
      BlockArea b = (BlockArea)label.mChildren.elementAt(0);
      if(b.mChildren.isEmpty())
      {
        return 0;
      }
      while(!(b.mChildren.elementAt(0) instanceof LineArea))
      {
        b = (BlockArea)b.mChildren.elementAt(0);
      }
      LineArea la = (LineArea)b.mChildren.elementAt(0);
      return la.mBaselinePos;

    } catch (ClassCastException e)
    {
    } catch (ArrayIndexOutOfBoundsException e)
    {
    }
    return 0;
  }

  /**
   * Mirrors getLabelBaseline but starts from the body at index 1.
   */
  private int getBodyBaseline()
  {
    try
    {
      ListItemBody body = (ListItemBody)mChildren.elementAt(1);
      BlockArea b = (BlockArea)body.mChildren.elementAt(0);
      if(b.mChildren.isEmpty())
      {
        return 0;
      }
      while(!(b.mChildren.elementAt(0) instanceof LineArea))
      {
        b = (BlockArea)b.mChildren.elementAt(0);
      }
      LineArea la = (LineArea)b.mChildren.elementAt(0);
      return la.mBaselinePos;

    } catch (ClassCastException e)
    {
    } catch (ArrayIndexOutOfBoundsException e)
    {
    }
    return 0;
  }


  //
  // @see AreaObject#doFlowOutput(oracle.xdo.generator.pseudo.FlowLayoutGenerator)
  //
  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    float top = 0, bottom = 0, left, right;

    left  = mCombinedRect.getAreaX();
    right = mCombinedRect.getAreaX() + mCombinedRect.getAreaWidth();

    if(mPadding != null)
    {
      top    += mPadding.mTop;
      bottom += mPadding.mBottom;
    }

    if(mMargin != null)
    {
      if(mMargin.mMarginTop != Integer.MIN_VALUE)
      {
        top += mMargin.mMarginTop;
      }
      if(mMargin.mMarginBottom != Integer.MIN_VALUE)
      {
        bottom += mMargin.mMarginBottom;
      }
    }
   
    // Retrieve Start Indent from ListItemBody
    // End Indent is not used in the list item
    float startIndent = 23.4f;
    float rightAdjust = -18;
    // With both children present, startIndent is the body's indent divided by 1000, and
    // rightAdjust is minus the gap between the label's and body's indents; a body indent of 24000
    // and a label indent of 0 give 24.0 and -24.0. Otherwise the fixed values above are sent.
    if (mChildren.size() > 1) {
        ListItemLabel label = (ListItemLabel)mChildren.elementAt(0);
        ListItemBody body = (ListItemBody)mChildren.elementAt(1);
        startIndent = body.mStartIndent / 1000f;
        rightAdjust = -1f * (body.mStartIndent - label.mStartIndent) / 1000f;
    }
    gen.startListItem(mListLevel, mListStyle, startIndent, rightAdjust);

    // contents output
    int len = mChildren.size();
    for (int i = 0; i < len; i++)
    {
      AreaObject area = (AreaObject)mChildren.elementAt(i);
      area.doFlowOutput(gen);
      // endListItemLabel is sent right after child 0, so the generator sees the label closed
      // before the body starts.
      if (i == LABEL)
        gen.endListItemLabel();
    }
    // end output
    gen.endListItem();

  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.LIST_ITEM;
  }
}

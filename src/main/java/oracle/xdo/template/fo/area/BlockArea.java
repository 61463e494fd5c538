package oracle.xdo.template.fo.area;

import oracle.xdo.flowgenerator.chunks.LinkDest;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Margin;

/**
 * Area of a block-level object: children stack in the block progression direction. The block
 * takes the width it is offered less its start/end indents and grows to its children's height.
 */
public class BlockArea extends AreaObject
{
  /** start indent (from the reference area's content edge) the children inherit */
  protected int mRefStartIndent = -1;
  protected int mRefEndIndent = -1;

  public BlockArea()
  {
    super();
  }

  public BlockArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, indented(aInfo, prop), prop);
    // When the block sets no indent of its own, the one offered by the parent is passed on to the
    // children.
    mRefStartIndent = mStartIndent >= 0 ? mStartIndent : aInfo.mStartIndent;
    mRefEndIndent = mEndIndent >= 0 ? mEndIndent : aInfo.mEndIndent;
    if (mPredefinedWidth >= 0)
      mCombinedRect.setContentWidth(mPredefinedWidth);
  }

  /** The offered rectangle narrowed by the start/end indents that exceed the inherited ones. */
  private static AreaInfo indented(AreaInfo aInfo, FOProperties prop)
  {
    AreaRectangle r = new AreaRectangle(aInfo.mRectangle);
    int si = indent(prop.getOwnProperty(oracle.xdo.template.fo.datatype.AttrKey.FO_START_INDENT), r.width);
    int ei = indent(prop.getOwnProperty(oracle.xdo.template.fo.datatype.AttrKey.FO_END_INDENT), r.width);
    if (si >= 0)
    {
      // The offered rectangle already reflects the inherited indent, so only the excess narrows
      // it. For example, inherited 10000 and own 15000 moves x by 5000; an inherited -1 counts as
      // 0.
      int d = si - Math.max(0, aInfo.mStartIndent);
      r.x += d;
      r.width -= d;
    }
    if (ei >= 0)
      r.width -= ei - Math.max(0, aInfo.mEndIndent);
    AreaInfo info = new AreaInfo(r);
    // The parent's indents go to the base constructor; the block's own indents are read from the
    // properties there.
    info.mStartIndent = aInfo.mStartIndent;
    info.mEndIndent = aInfo.mEndIndent;
    return info;
  }

  private static int indent(String v, int base)
  {
    if (v == null || v.endsWith(")"))
      return -1;
    return oracle.xdo.template.fo.util.Convert.convertLength(v, base);
  }

  public AreaInfo getAvailableAreaInfo(int dir)
  {
    AreaInfo info = super.getAvailableAreaInfo(dir);
    info.mStartIndent = mRefStartIndent;
    info.mEndIndent = mRefEndIndent;
    return info;
  }

  public void updateRectangle(byte stackDir)
  {
    // A block always stacks its children in the block direction, whatever is passed.
    super.updateRectangle((byte) 1);
  }

  protected boolean isEmptyArea()
  {
    // A block counts as empty only with no children, no border, no background and no positive
    // height.
    return mChildren.isEmpty() && mBorder == null && mBg == null && mPredefinedHeight <= 0;
  }

  /**
   * Flow output: each run of lines (and inline content) becomes a paragraph; block children pass
   * their content on.
   */
  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    calculateFlowAbsolutePosition();
    boolean open = false;
    int n = mChildren.size();
    for (int i = 0; i < n; i++)
    {
      AreaObject a = (AreaObject) mChildren.elementAt(i);
      if (a.isInlineContent())
      {
        if (!open)
        {
          startParagraph(gen);
          open = true;
        }
        else if (a instanceof LineArea)
        {
          // i - 1 exists here, because an open paragraph means an earlier inline child. A line
          // ending in an explicit break gives a new line; otherwise a space joins the lines.
          AreaObject prev = (AreaObject) mChildren.elementAt(i - 1);
          if (prev instanceof LineArea && ((LineArea) prev).mEndsWithBreak)
            gen.newLine();
          else
            gen.drawText(" ");
        }
      }
      else if (open)
      {
        gen.endParagraph();
        open = false;
      }
      a.doFlowOutput(gen);
    }
    if (open)
      gen.endParagraph();
  }

  /** Lines of the block become a paragraph with the block's alignment, indents and spacing. */
  private void startParagraph(FlowLayoutGenerator gen)
  {
    // The margins become space before and after, in points.
    float before = mMargin == null ? 0 : Margin.value(mMargin.mMarginTop) / 1000f;
    float after = mMargin == null ? 0 : Margin.value(mMargin.mMarginBottom) / 1000f;
    // -1 means no background colour.
    int bg = mBg != null && mBg.mColor != null ? mBg.mColor.toRGB() : -1;
    gen.startParagraph(mTextAlign == null ? 0 : mTextAlign.mAlign,
                       Math.max(0, mStartIndent) / 1000f, Math.max(0, mEndIndent) / 1000f,
                       before, after, bg);
    if (mId != null)
      gen.addChunk(new LinkDest(mId, LinkDest.START));
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.BLOCK;
  }
}

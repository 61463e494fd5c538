/*
 * Writes a list block to the flow-layout generator. Bit 1 of mOutputStatus triggers the start
 * step, which works out the vertical spacing from padding and from any set margins, takes the left
 * and right content edges, and opens the list. Every child is then written in order. The list is
 * closed only when bit 4 is set and bit 2 is clear.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.FOProperties;

public class ListBlock extends BlockArea
{
  public ListBlock(AreaTree aTree,
                   AreaInfo aInfo,
                   FOProperties prop)
  {
    super(aTree, aInfo, prop);
  }

  //
  // @see AreaObject#doFlowOutput(oracle.xdo.generator.pseudo.FlowLayoutGenerator)
  //
  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    // start output
    if ((mOutputStatus & 1) == 1)
    {
      // Bit 1 is known to be set here, so subtracting 1 clears it; a later call skips startList
      // unless something sets the bit again.
      mOutputStatus--;  // remove begin
      // Calculate absolute position of the contents
      calculateFlowAbsolutePosition();
      float top = 0, bottom = 0, left, right;

      left  = mCombinedRect.getContentX();
      right = mCombinedRect.getContentX() + mCombinedRect.getContentWidth();

      if(mPadding != null)
      {
        top  += mPadding.mTop;
        bottom += mPadding.mBottom;
      }

			if(mMargin != null)
      {
        // Integer.MIN_VALUE marks a margin that was never set; adding it would put a huge negative
        // offset into the spacing.
        if(mMargin.mMarginTop != Integer.MIN_VALUE)
        {
          top += mMargin.mMarginTop;
        }
        if(mMargin.mMarginBottom != Integer.MIN_VALUE)
        {
          bottom += mMargin.mMarginBottom;
        }
      }
      
      // Every distance is divided by 1000 before it is passed, so a top of 12000 reaches the
      // generator as 12.0.
      gen.startList(mDir.getInlineDir(), top/1000f, bottom/1000f, left/1000f, right/1000f);

      gen.setAlignment(mTextAlign.mAlign);
    }

    // contents output
    int len = mChildren.size();
    for (int i = 0; i < len; i++)
    {
      AreaObject area = (AreaObject)mChildren.elementAt(i);
      area.doFlowOutput(gen);
    }

    // end output
    if ((mOutputStatus & 2) != 2
        && (mOutputStatus & 4) == 4)
    {
      // Resetting the whole status to 0 also clears bits 1 and 4, so neither startList nor endList
      // is sent again by a repeat call.
      mOutputStatus = 0;
      gen.endList();
    }
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.LIST_BLOCK;
  }
}

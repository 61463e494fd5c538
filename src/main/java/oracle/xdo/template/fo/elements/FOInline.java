package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.InlineArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * fo:inline and the base of inline-level objects. Inside a block's lines a plain inline lends its
 * properties to its text; laid out on its own it makes an inline area holding its children.
 */
public class FOInline extends FOBlock
{
  public void init(FOObject parentObj, SimpleProperties prop)
  {
    super.init(parentObj, prop);
    // Children are stacked along the inline direction.
    mStackDir = INLINEDIR;
    // Reset after super.init parsed them, so break-before and break-after never cause a break on
    // an inline.
    mBeforeBreak = Status.ST_OK;
    mAfterBreak = Status.ST_OK;
  }

  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    if (isFinishedRendering())
      return createResultStatus(Status.ST_OK, (AreaObject) null);
    AreaObject curArea = createAreaObject(aTree, aInfo, mProperties);
    // Unlike FOBlock, no break is checked and no predefined length is applied.
    return doLayout(aTree, curArea);
  }

  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    // As in FOBlock, a resumed inline keeps filling its earlier area.
    AreaObject ar = mResumeInfo.getCurrentArea();
    if (ar == null)
    {
      ar = new InlineArea(aTree, aInfo, mProperties);
      ar.setId(aTree.mIdMgr, mProperties.getOwnProperty(AttrKey.FO_ID), aTree.getCurPageNumber(), aTree.mFormat);
    }
    else
    {
      ar.removeUnnecessaryChild();
    }
    setCurArea(ar);
    return ar;
  }
}

/*
 * Makes the area of a page number or a page-number citation in one step: doLayout builds it
 * through createAreaObject and marks the object finished, so any later call returns an OK status
 * with no area. A plain page number takes the tree's current page number; a citation keeps its
 * ref-id and tries to resolve it through the tree's id manager.
 */
package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.PageNumber;
import oracle.xdo.template.fo.area.PageNumberCitationArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * fo:page-number and (with a ref-id) fo:page-number-citation. In the flow the number is set once
 * the page of the area is known.
 */
public class FOPageNumber extends FOInline
{
  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    if (isFinishedRendering())
      return createResultStatus(Status.ST_OK, (AreaObject) null);
    AreaObject a = createAreaObject(aTree, aInfo, mProperties);
    setRenderingStatus(RDR_FINISHED);
    return createResultStatus(Status.ST_OK, a);
  }

  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    String ref = mProperties.getOwnProperty(AttrKey.FO_REF_ID);
    PageNumber a;
    if (ref != null)
    {
      PageNumberCitationArea c = new PageNumberCitationArea(aTree, aInfo, mProperties, ref);
      // If the cited id has no page yet, the text is "00"; FOPageSequence.numbers resolves each
      // citation again once its page is known.
      if (!c.resolve(aTree.mIdMgr))
        c.setData("00", true);
      a = c;
    }
    else
    {
      a = new PageNumber(aTree, aInfo, mProperties);
      // FOPageSequence.numbers later overwrites this with the number of the page the area lands
      // on.
      a.setData(String.valueOf(aTree.getCurPageNumber()), true);
    }
    return a;
  }
}

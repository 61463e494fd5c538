/*
 * Inline element that lays out as a single fixed-size placeholder area of catalog index
 * information. It finishes in one pass, and later passes return no area.
 */
package oracle.xdo.template.fo.elements.xdofo;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.xdofo.CatalogIndexInfoArea;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOInline;

/**
 * xdofo:catalogrecord element
 * 
 */
public class XDOFOCatalogIndexInfo extends FOInline {

  private static final long serialVersionUID = 8525040319802725660L;
 
  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop) {
    // Reuses the area held in the resume info after removing unneeded children, and creates a new
    // area only when none is held.
    AreaObject ar = mResumeInfo.getCurrentArea();
    if (ar == null) {
      CatalogIndexInfoArea ca = new CatalogIndexInfoArea(aTree, aInfo, mProperties);
      ar = ca;
    } else {
      ar.removeUnnecessaryChild();
    }
    setCurArea(ar);
    return ar;
  }


  public Status doLayout(AreaTree aTree, AreaInfo aInfo) {
  
    // already finished rendering
    if (isFinishedRendering())
      return createResultStatus(Status.ST_OK, (AreaObject) null);
    
    AreaObject curArea = createAreaObject(aTree, aInfo, mProperties);
    // The size is fixed at 1 by 1 instead of being measured from content.
    curArea.mCombinedRect.setAreaHeight(1);
    curArea.mCombinedRect.setAreaWidth(1);
    // Finishing here makes the early return above skip the element on later passes.
    setRenderingStatus(RDR_FINISHED);
    return createResultStatus(Status.ST_OK, curArea);
  }
}

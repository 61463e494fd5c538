package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.BasicLinkArea;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * This class represents the basic link element with Type = link.
 * This extends the FOInline element.  
 */
public class FOBasicLink extends FOInline {

  /**
   * Do layout (create and fills the page area and fills with the yet 
   * to be processed children.
   *
   * @param aTree instance that stores all the generated areas.
   * @param aInfo area information for the layout
   *
   * @return  status for the layout of the element. 
   */
  public Status doLayout(AreaTree aTree, AreaInfo aInfo) {
    // Once all content is placed, this reports ST_OK with no area.
    if (isFinishedRendering() == true) {
      return createResultStatus(Status.ST_OK, (AreaObject)null);
    } 
    AreaObject curArea = createAreaObject(aTree, aInfo, mProperties);
    return doLayout(aTree, curArea);
  }

  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo,
                                     FOProperties prop) { 
    // When resuming, the area saved in the resume info is continued and trimmed instead of
    // starting a new link area.
    AreaObject ar = mResumeInfo.getCurrentArea();
    if (ar == null) {
      ar = new BasicLinkArea(aTree, aInfo, mProperties);
    } else {
      ar.removeUnnecessaryChild();
    }
    setCurArea(ar);
    return ar;
  }
}

/*
 * Contents block of a show/hide group. At init it finds the nearest enclosing group element and
 * takes its ID. When it creates its area it registers that area with the group so the area
 * receives the group's initial state.
 */
package oracle.xdo.template.fo.elements.xdofo;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.xdofo.DHtmlContentsArea;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOObject;

public class XDOFODHtmlContents extends FOBlock {

  private XDOFODHtml mDHtmlParent;
  private String mHtmlID = null;

  public XDOFODHtmlContents() {
  }

  public void init(FOObject parentObj, SimpleProperties prop) {
    super.init(parentObj, prop);

    FOObject p = parentObj;
    
    // Walks up to the nearest enclosing group; if none is found, the ID and parent stay null and
    // no registration happens.
    while (p != null) {
      if (p instanceof XDOFODHtml) {
        mDHtmlParent = (XDOFODHtml)p;
        mHtmlID = mDHtmlParent.getHtmlID();
        break;
      }
      p = p.mParent;
    }
    
  }

  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop) {
    AreaObject ar = mResumeInfo.getCurrentArea();
    if (ar == null) {
      DHtmlContentsArea ca = new DHtmlContentsArea(aTree, aInfo, mProperties, mHtmlID);
      ar = ca;
      // Registration happens only when a new area is created, not when a resume area is reused.
      if (mDHtmlParent != null)
        mDHtmlParent.setContentArea(ca);      
    }
    else {
      ar.removeUnnecessaryChild();
    }
    setCurArea(ar);
    return ar;
  }
}

/*
 * Header block of a show/hide group. It finds the enclosing group at init and registers its area
 * there, so the group can choose one primary header. After layout, a non-primary header is emptied
 * to zero height unless the output generator is the flow HTML one.
 */
package oracle.xdo.template.fo.elements.xdofo;

import oracle.xdo.generator.pseudo.FlowHTMLGenerator;
import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.xdofo.DHtmlHeaderArea;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOObject;

public class XDOFODHtmlHeader extends FOBlock {

  private String mHtmlID = null;
  private XDOFODHtml mDHtmlParent;

  public XDOFODHtmlHeader() {
  }

  public void init(FOObject parentObj, SimpleProperties prop) {
    super.init(parentObj, prop);

    // Takes the ID of the nearest enclosing group; the ID stays null when no group is found.
    FOObject p = parentObj;
        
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
      DHtmlHeaderArea headerArea = new DHtmlHeaderArea(aTree, aInfo, mProperties, mHtmlID);

      ar = headerArea;
      // The group sets this header's primary flag during registration, and doLayout reads it.
      if (mDHtmlParent != null)
        mDHtmlParent.setHeaderArea((DHtmlHeaderArea)ar);      
    }
    else {
      ar.removeUnnecessaryChild();
    }
    setCurArea(ar);
    return ar;
  }
  
  /**
   * Lays out normally first. Then, for a non-primary header on a generator other than flow HTML,
   * it removes this element's children and the area's children and sets the height to zero. The
   * area therefore takes no space, while the OK status is still returned.
   */
  public Status doLayout(AreaTree aTree, AreaInfo aInfo) {
    Status stat = super.doLayout(aTree, aInfo);
    DHtmlHeaderArea area = (DHtmlHeaderArea)getCurArea();
    if (stat.mStatus == Status.ST_OK && 
        area != null &&
        !(aTree.mGenerator instanceof FlowHTMLGenerator) &&
        !area.isPrimaryHeader()) {
      // kill the half-made area
      mChildren.removeAllElements();
      area.mChildren.removeAllElements();
      area.mCombinedRect.setAreaHeight(0);
    }
    return stat;
  }
}

/*
 * Block element grouping a header and contents whose show/hide state can be toggled in HTML
 * output. It assigns a unique "DSH" ID and reads the initial state. Header and contents
 * descendants find it by walking up their ancestors, and when they create their areas they
 * register those areas here. It then passes on the initial state and decides which header is
 * primary.
 */
package oracle.xdo.template.fo.elements.xdofo;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.xdofo.DHtmlArea;
import oracle.xdo.template.fo.area.xdofo.DHtmlContentsArea;
import oracle.xdo.template.fo.area.xdofo.DHtmlHeaderArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOObject;

public class XDOFODHtml extends FOBlock {

  /**
   * ID shared with header and contents descendants, which read it through getHtmlID.
   */
  private String mHtmlID = null;

  /**
   * Header currently chosen as primary; null until a header whose mode is not 2 registers.
   */
  private DHtmlHeaderArea mHeader;

  /** 
   * initial state property - values: show, hide
   */
  private int mInitialState = STATE_SHOW;

  /**
   * Set once a second eligible header registers, and pushed to both competing headers.
   */
  private boolean mHasMultipleHeaders = false;
   
  public static final int STATE_SHOW = 0;
  public static final int STATE_HIDE = 1;
  
  public XDOFODHtml() {
  }

  public void init(FOObject parentObj, SimpleProperties prop) {
    super.init(parentObj, prop);

    //assign an html ID
    mHtmlID = "DSH"+mATree.getDHtmlID();    
    
    // Runs after super.init, since the ID above needs the area tree that init sets up.
    setInitialState(prop);
    
  }

  /**
   * A missing or empty value means show; an unrecognised non-empty value keeps the default of
   * show.
   */
  private void setInitialState(SimpleProperties props) {
    String s = props.getProperty(AttrKey.FO_XDOFO_INITIAL_STATE);
    if (s != null && s.length() > 0) {
      if (s.equalsIgnoreCase("show"))
        mInitialState = STATE_SHOW;
      else if (s.equalsIgnoreCase("hide"))
       mInitialState = STATE_HIDE;
    }
    else {
      mInitialState = STATE_SHOW;
    }
  }

  /**
   * A header with mode 2 is never primary. Otherwise the first header becomes primary, and a later
   * one replaces it only when its mode is lower. For example, mode 1 then mode 0 makes the second
   * header primary and demotes the first, while a later header of equal mode leaves the first
   * primary. Both are flagged as having multiple headers.
   */
  public void setHeaderArea(DHtmlHeaderArea header) {
    int mode = header.getHideShowMode();
    header.setInitialState(mInitialState);
    // Receives the flag as it stands before this header is counted; the branch below updates it
    // when a rival exists.
    header.setHasMultipleHeaders(mHasMultipleHeaders);
    if (mode != 2) {
      if (mHeader != null) {
        int mode2 = mHeader.getHideShowMode();
        mHasMultipleHeaders = true;
        mHeader.setHasMultipleHeaders(mHasMultipleHeaders);
        header.setHasMultipleHeaders(mHasMultipleHeaders);
        if (mode < mode2) {
          mHeader.setAsPrimaryHeader(false);
          header.setAsPrimaryHeader(true);
          mHeader = header;
        }
      }
      else {
        mHeader = header;
        header.setAsPrimaryHeader(true);
      }
    }
    else {
      header.setAsPrimaryHeader(false);
    }
  }

  /**
   * Passes the initial show/hide state to the contents area.
   */
  public void setContentArea(DHtmlContentsArea content) {
    content.setInitialState(mInitialState);
  }
  
  /**
   * Reuses the resume area when one is held, and otherwise creates a DHtml area carrying this
   * element's ID.
   */
  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop) {
    AreaObject ar = mResumeInfo.getCurrentArea();
    if (ar == null) {
      ar = new DHtmlArea(aTree, aInfo, mProperties, mHtmlID);
    }
    else {
      ar.removeUnnecessaryChild();
    }
    setCurArea(ar);
    return ar;
  }

  protected String getHtmlID() {
    return mHtmlID;
  }

}

package oracle.xdo.template.fo.area.xdofo;

import java.util.Properties;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.elements.xdofo.XDOFODHtml;

/**
 * Header of a show/hide section (xdofo:dhtml-header). Its mode (attribute mode: toggle 0,
 * show 1, none 2) says how it switches the contents; of several headers the one with the lowest
 * mode is the primary one, the only one kept outside HTML output.
 */
public class DHtmlHeaderArea extends DHtmlArea
{
  private int mMode;
  private boolean mPrimary;
  private boolean mMultiple;
  private int mInitialState;

  public DHtmlHeaderArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop, String htmlId)
  {
    super(aTree, aInfo, prop, htmlId);
    String m = prop.getProperty(AttrKey.FO_XDOFO_MODE, "toggle");
    // Any mode other than "none" or "show", or no mode at all, counts as toggle (0).
    mMode = m.equals("none") ? 2 : m.equals("show") ? 1 : 0;
  }

  public int getHideShowMode()
  {
    return mMode;
  }

  public boolean isPrimaryHeader()
  {
    return mPrimary;
  }

  public void setAsPrimaryHeader(boolean primary)
  {
    mPrimary = primary;
  }

  public void setHasMultipleHeaders(boolean multiple)
  {
    mMultiple = multiple;
  }

  /** 0 = contents shown at first, 1 = hidden. */
  public void setInitialState(int state)
  {
    mInitialState = state;
  }

  protected String divId()
  {
    // The mode in the id keeps headers of different modes in one section apart.
    return mHtmlID + "_h" + mMode;
  }

  protected Properties divAttributes()
  {
    Properties p = new Properties();
    // A header with mode none gets no handler and no pointer cursor. Show only makes the contents
    // visible, while toggle flips them between none and block.
    if (mMode != 2)
    {
      String c = "document.getElementById('" + mHtmlID + "_c')";
      p.setProperty("onclick", mMode == 1 ? c + ".style.display='block'"
                    : c + ".style.display=(" + c + ".style.display=='none'?'block':'none')");
      p.setProperty("style", "cursor:pointer");
    }
    // With several headers, a non-primary one is hidden when the contents start shown. This
    // replaces the cursor style set above.
    if (mMultiple && !mPrimary && mInitialState == XDOFODHtml.STATE_SHOW)
      p.setProperty("style", "display:none");
    return p;
  }
}

/*
 * The contents division of a show/hide section: its id is the section id plus a suffix, and it
 * starts hidden through an inline display:none style when the section's initial state is hide.
 */
package oracle.xdo.template.fo.area.xdofo;

import java.util.Properties;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.elements.xdofo.XDOFODHtml;

/**
 * Contents of a show/hide section (xdofo:dhtml-contents), hidden at first when the section's
 * initial-state is hide.
 */
public class DHtmlContentsArea extends DHtmlArea
{
  private int mInitialState;

  public DHtmlContentsArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop, String htmlId)
  {
    super(aTree, aInfo, prop, htmlId);
  }

  /** 0 = shown, 1 = hidden. */
  public void setInitialState(int state)
  {
    mInitialState = state;
  }

  protected String divId()
  {
    // The header's onclick script finds the contents by this same "_c" suffix, so both must change
    // together.
    return mHtmlID + "_c";
  }

  protected Properties divAttributes()
  {
    Properties p = new Properties();
    // Any other state leaves the attribute set empty, so the division is shown.
    if (mInitialState == XDOFODHtml.STATE_HIDE)
      p.setProperty("style", "display:none");
    return p;
  }
}

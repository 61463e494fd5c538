/*
 * Maps p to an FO block through the Block base class and turns align into text-align. A second
 * constructor builds a p that writes only its children, with no enclosing block.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for <p[att]*>...</p>.
 */
public class P extends Block
{
  /**
   * Set only by the boolean constructor. When true, toString skips Block's output entirely.
   */
  private boolean mDoNotCreateBlock = false;

  public P(Hashtable attrs, StyleSheetManager ssm)
  {
    super("p", attrs, ssm);
    if (attrs.containsKey("align"))
    {
      this.setAttribute("text-align", (String) attrs.get("align"));
    }
  }

  //
  // When doNotCreateBlock is set, only the contents are written, without
  // an enclosing block.
  //
  public P(boolean doNotCreateBlock)
  {
    super("p");
    mDoNotCreateBlock = doNotCreateBlock;
  }

  public String toString()
  {
    if (mDoNotCreateBlock == false)
      return super.toString();

    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < mContents.size(); i++)
    {
      buf.append(mContents.elementAt(i).toString());
    }
    return buf.toString();
  }
}

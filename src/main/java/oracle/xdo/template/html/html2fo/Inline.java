/*
 * Base class for elements written as fo:inline. Before it writes, toString merges the parent's
 * text-decoration into its own and inherits the parent's font-size, then writes its attributes,
 * its surrounding content strings and each child in order.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/** 
 * stands for inline containers for fo
 */
public class Inline extends FormattingObject
{
  public Inline(String name, Hashtable attrs, StyleSheetManager ssm)
  {
    super(name, attrs, ssm);
  }

  public String toString()
  {
    // An element whose display is none, or that is not supported, writes nothing, including its
    // children.
    if ("none".equals(getAttribute("display")) || !isSupported())
    {
      return new String();
    }
    StringBuffer buf = new StringBuffer();
    //handle text-decoration
    if (mParent!=null)
    {
      String textdec = mParent.getAttribute("text-decoration");
      if (textdec != null)
      {
        String textdec2 = this.getAttribute("text-decoration");
        if (textdec2 != null)
        {
          // Decorations build up, so parent "underline" and own "line-through" give "underline
          // line-through".
          textdec = textdec + " " + textdec2;
        }
        this.setAttribute("text-decoration", textdec);
      }
      
      //inherit font-size from parent
      String fontsize = this.getAttribute("font-size");
      if (fontsize == null || "inherit".equals(fontsize))
      {
        // The lookup reads only the direct parent's attribute table, one level up. If the parent
        // has no font-size, the element's own value is left unchanged.
        fontsize = (String) mParent.mAttrs.get("font-size");
        if (fontsize != null)
        {
          this.setAttribute("font-size", fontsize);
        }
      }
    }
    buf.append("<fo:inline");
    buf.append(getAttributesString());
    buf.append(">");
    buf.append(getBeforeContentString());
    for (int i = 0; i < mContents.size(); i++)
    {
      buf.append(mContents.elementAt(i).toString());
    }
    buf.append(getAfterContentString());
    buf.append("</fo:inline>");
    return buf.toString();
  }

}

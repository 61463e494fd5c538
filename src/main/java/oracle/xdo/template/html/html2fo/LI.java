/*
 * Builds an fo:list-item with a label block and a body block holding the item's contents. The
 * label is the text the enclosing list set through setItemLabel, an image, or nothing, and goes in
 * the label block or, for an inside position, in front of the body. toString reads the list-style
 * attributes and then removes them, so they are not written as the item's own attributes.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

import oracle.xdo.template.html.XMLUtil;
import oracle.xdo.template.html.parser.HTMLUtil;

/**
 * stands for <li>...</li>
 * mapped to fo:list-item; the label is set by the enclosing list.
 */
public class LI extends FormattingObject
{
  private String mLabel = "";

  /**
   * A blank item, used by ListBlock to hold content that is not a list item.
   */
  public LI()
  {
    super("li");
  }

  public LI(Hashtable attrs, StyleSheetManager ssm)
  {
    super("li", attrs, ssm);
    if (attrs.containsKey("type"))
    {
      // The HTML type value is mapped to a list-style-type, which the enclosing OL reads per item.
      setAttribute("list-style-type", ListUtil.getListStyleType((String) attrs.get("type")));
    }
  }

  /**
   * Sets the label text; HTML entity references such as &amp;nbsp; are resolved.
   */
  public void setItemLabel(String label)
  {
    StringBuffer buf = new StringBuffer();
    int i = 0;
    while (label != null && i < label.length())
    {
      int amp = label.indexOf('&', i);
      int semi = amp < 0 ? -1 : label.indexOf(';', amp);
      // Only "&name;" with at least one character between '&' and ';' is looked up; a lone '&' or
      // "&;" is copied.
      Character ch = semi > amp + 1 ? HTMLUtil.getCharacter(label.substring(amp, semi + 1)) : null;
      if (ch == null)
      {
        // For an unresolved reference, the text up to and including the '&' is copied and scanning
        // resumes after it. "A&x;" with x unknown copies "A&" and then "x;".
        buf.append(label.substring(i, amp < 0 ? label.length() : amp + 1));
        i = amp < 0 ? label.length() : amp + 1;
      }
      else
      {
        buf.append(label.substring(i, amp)).append(ch.charValue());
        i = semi + 1;
      }
    }
    mLabel = buf.toString();
  }

  public String toString()
  {
    if ("none".equals(getAttribute("display")))
    {
      return new String();
    }

    String image = getAttribute("list-style-image");
    String type = getAttribute("list-style-type");
    boolean inside = "inside".equals(getAttribute("list-style-position"));
    // Removing these changes the object: a second toString sees no image, type or position and
    // falls back to the stored label placed outside.
    removeAttribute("list-style-image");
    removeAttribute("list-style-type");
    removeAttribute("list-style-position");

    String label;
    // Double quotes are swapped for single ones so the value cannot close the src attribute.
    if (image != null && !"none".equals(image))
    {
      // list-style-image: url(...) is used as the label graphic
      label = "<fo:external-graphic src=\"" + XMLUtil.escape(image.replaceAll("\"", "'")) + "\"/>";
    }
    else if ("none".equals(type))
    {
      label = "";
    }
    else
    {
      label = XMLUtil.escape(mLabel);
    }

    StringBuffer buf = new StringBuffer();
    buf.append("<fo:list-item");
    buf.append(getAttributesString());
    buf.append(">");
    buf.append("<fo:list-item-label end-indent=\"label-end()\"><fo:block>");
    // An outside label fills the label block. An inside label leaves that block empty and starts
    // the body, followed by a space.
    if (!inside)
    {
      buf.append(label);
    }
    buf.append("</fo:block></fo:list-item-label>");
    buf.append("<fo:list-item-body start-indent=\"body-start()\"><fo:block>");
    if (inside)
    {
      buf.append(label).append(' ');
    }
    buf.append(getBeforeContentString());
    for (int i = 0; i < mContents.size(); i++)
    {
      buf.append(mContents.elementAt(i).toString());
    }
    buf.append(getAfterContentString());
    buf.append("</fo:block></fo:list-item-body>");
    buf.append("</fo:list-item>");
    return buf.toString();
  }
}

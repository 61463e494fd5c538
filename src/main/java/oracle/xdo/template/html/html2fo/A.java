/*
 * Turns an HTML anchor into FO by wrapping the inline output in fo:basic-link: internal for hrefs
 * starting with '#', external url(...) otherwise. A name attribute becomes the id only when no id
 * is set.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

import oracle.xdo.template.html.XMLUtil;

/**
 * stands for <a href|name>...</a>
 * mapped to fo:basic-link around the inline content; a named anchor gets an id.
 */
public class A extends Inline
{
  private String mHref;

  public A(Hashtable attrs, StyleSheetManager ssm)
  {
    super("a", attrs, ssm);
    mHref = (String) attrs.get("href");
    if (mID == null && attrs.containsKey("name"))
    {
      mID = (String) attrs.get("name");
      setAttribute("id", mID);
    }
  }

  public String toString()
  {
    String inline = super.toString();
    // A name-only anchor, or one with empty content, yields the plain inline output with no link.
    if (mHref == null || mHref.length() == 0 || inline.length() == 0)
    {
      return inline;
    }

    StringBuffer buf = new StringBuffer();
    if (mHref.startsWith("#"))
    {
      buf.append("<fo:basic-link internal-destination=\"");
      // The leading '#' is dropped: "#top" gives internal-destination="top".
      buf.append(XMLUtil.escape(mHref.substring(1)));
    }
    else
    {
      buf.append("<fo:basic-link external-destination=\"url(");
      buf.append(XMLUtil.escape(mHref));
      buf.append(")");
    }
    buf.append("\">");
    buf.append(inline);
    buf.append("</fo:basic-link>");
    return buf.toString();
  }
}

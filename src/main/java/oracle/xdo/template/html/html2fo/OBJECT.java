package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

import oracle.xdo.template.html.XMLUtil;

/** 
 * stands for <object[att]*>...</object. this element is mapped to external graphics only.
 */
public class OBJECT extends Inline implements ExternalFileReference
{
  public OBJECT(Hashtable attrs, StyleSheetManager ssm)
  {
    super("object", attrs, ssm);

    // Objects are dropped from output when strict mode applies.
    mSupportedInStrictMode = false;
    if (attrs.containsKey("data"))
    {
      // Only the data attribute becomes the graphic source; it is escaped for use inside an XML
      // attribute.
      this.setAttribute("src", XMLUtil.escape((String) attrs.get("data")));
    }
    if (attrs.containsKey("type"))
    {
      this.setAttribute("content-type", (String) attrs.get("type"));      
    }
    if (attrs.containsKey("height"))
    {
      this.setAttribute("height", (String) attrs.get("height"));
    }
    if (attrs.containsKey("width"))
    {
      this.setAttribute("width", (String) attrs.get("width"));
    }
  }

  /**
   * Sets base file path. this implementation resolves relative references,
   * and if the reference indicates a file resource, relative path is
   * resolved against <code>baseFilePath</code>
   */
  public void setBaseFilePath(String baseFilePath)
  {
    String dest = getAttribute("src");
    // A value with a colon is taken as absolute and left alone.
    if (dest != null && !dest.contains(":"))
    {
      mAttrs.put("src", baseFilePath  + dest);
    }
  }

  /**
   * Sets base URL. this implementation resolves relative reference against
   * <code>baseURL</code>
   */
  public void setBaseURL(String baseURL)
  {
    String dest = getAttribute("src");
    // A source already wrapped in url() is skipped, so a second call does not wrap it again.
    if (dest != null && !dest.startsWith("url("))
    {
      if (!dest.contains(":"))
      {
        dest = baseURL + dest; 
      }
      mAttrs.put("src", "url(" + dest + ")");
    }
  }

  public String toString()
  {
    if ("none".equals(getAttribute("display")) || !isSupported())
    {
      return new String();
    }
    StringBuffer buf = new StringBuffer();
    // The graphic is wrapped in its own block and written only when a source exists; child content
    // is written after it either way.
    if (getAttribute("src") != null)
    {
      buf.append("<fo:block>");
      buf.append("<fo:external-graphic");
      buf.append(getAttributesString());
      buf.append("/>");
      buf.append("</fo:block>");
    }
    for (int i = 0; i < mContents.size(); i++)
    {
      buf.append(mContents.elementAt(i).toString());
    }
    return buf.toString();
  }
}

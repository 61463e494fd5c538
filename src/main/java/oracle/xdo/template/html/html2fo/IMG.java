/*
 * Converts an img element into a self-closing fo:external-graphic. The constructor turns HTML
 * attributes into FO ones (size, border, align, spacing) and escapes the source. The two
 * base-setting methods then resolve a relative src against a file path or a URL. toString renders
 * the result.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

import oracle.xdo.template.html.XMLUtil;

/** 
 * stands for <img[att]*>
 * MAPPED TO fo:external-graphic.
 */
public class IMG extends Inline implements ExternalFileReference
{
    private String mSrc;
    private String mHeight;
    private String mWidth;

    public IMG(Hashtable attrs, StyleSheetManager ssm)
    {
        super("img", attrs, ssm);
        // A strict-mode converter therefore renders this element as an empty string in toString.
        mSupportedInStrictMode = false; // when strict mode, ignore
        // The raw width and height move from the element's own attributes to content-width and
        // content-height under their FO names.
        String val = getAttribute("width");
        if (val != null)
        {
            mAttrs.put("content-width", val);
            removeAttribute("width");
        }
        val = getAttribute("height");
        if (val != null)
        {
            mAttrs.put("content-height", val);
            removeAttribute("height");
        }

        // These steps read the original attrs table, not mAttrs, so they still see width and
        // height after the removals above.
        if (attrs.containsKey("src"))
        {
            this.setAttribute("src", XMLUtil.escape((String) attrs.get("src")));
        }
        if (attrs.containsKey("width"))
        {
            // getLength turns a unit length into points, so "2in" becomes "144.0pt". A bare number
            // such as "100" has no unit and is kept as given.
            this.setAttribute("content-width", HTML2FOUtil.getLength((String) attrs.get("width")));
        }
        if (attrs.containsKey("height"))
        {
            this.setAttribute("content-height", HTML2FOUtil.getLength((String) attrs.get("height")));
        }
        if (attrs.containsKey("border"))
        {
            // An HTML border gives a solid border of that width.
            this.setAttribute("border-width", HTML2FOUtil.getLength((String) attrs.get("border")));
            this.setAttribute("border-style", "solid");
        }
        if (attrs.containsKey("align"))
        {
            String attrval = (String) attrs.get("align");
            
            // Only top, middle and bottom map to vertical-align. Other values such as left or
            // right are dropped.
            if ("top".equals(attrval) || "middle".equals(attrval) || "bottom".equals(attrval))
            {
                setAttribute("vertical-align", attrval);
            }
        }
        if (attrs.containsKey("vspace"))
        {
            String attrval = (String) attrs.get("vspace");
            // vspace and hspace are copied as given, without conversion to points.
            setAttribute("space-before", attrval);
            setAttribute("space-after", attrval);
        }
        if (attrs.containsKey("hspace"))
        {
            String attrval = (String) attrs.get("hspace");
            setAttribute("space-start", attrval);
            setAttribute("space-end", attrval);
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
        // A value with no colon counts as relative. It is prefixed by plain concatenation, so
        // baseFilePath needs its own trailing separator.
        if (dest != null && !dest.contains(":"))
        {
            mAttrs.put("src", baseFilePath + dest);
        }
    }

    /**
     * Sets base URL. this implementation resolves relative reference against
     * <code>baseURL</code>
     */
    public void setBaseURL(String baseURL)
    {
        String dest = getAttribute("src");
        // Skipping values that are already wrapped keeps a repeated call from giving
        // url(url(...)).
        if (dest != null && !dest.startsWith("url("))
        {
            // Values that contain a colon, such as those with a scheme, are wrapped but not
            // prefixed. So "img/a.png" with base "base/" becomes "url(base/img/a.png)".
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
        buf.append("<fo:external-graphic");
        buf.append(getAttributesString());
        // Child contents are never written because the graphic is self-closing.
        buf.append("/>");
        return buf.toString();
    }
}

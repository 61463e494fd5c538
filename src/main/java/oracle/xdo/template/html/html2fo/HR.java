/*
 * Converts an hr element into a block. The constructor derives the font-size, width, alignment and
 * spacing from the element's attributes, and adds a background colour when noshade is present.
 * toString splits those attributes between an outer fo:block and an inner fo:inline that holds one
 * non-breaking space.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;
import java.util.Iterator;

import oracle.xdo.template.html.parser.HTMLUtil;

/**
 * Formatting object representing hr element.
 */
public class HR extends Block {
    /**
     * Constructor.
     *
     * @param attrs Hashtable of attributes of formatting object.
     * @param ssm Stylesheet manager.
     */
    public HR(Hashtable attrs, StyleSheetManager ssm) {
        super("hr", attrs, ssm);
        // With this flag false, isSupported logs the element and, when strict mode is on, makes
        // toString return an empty string.
        mSupportedInStrictMode = false;
        if (attrs.containsKey("size")) {
            // The size attribute is converted to points and stored as font-size. Without size, a
            // tiny .01pt font-size is used instead.
            setAttribute("font-size", HTML2FOUtil.getPointValue((String)attrs.get("size")) + "pt");
        } else {
            setAttribute("font-size", ".01pt");
        }
        if (attrs.containsKey("width"))
        {
            setAttribute("width", HTML2FOUtil.getLength((String)attrs.get("width")));
        } else {
            setAttribute("width", "100%");
        }
        if (attrs.containsKey("align")) {
            setAttribute("text-align", (String)attrs.get("align"));
        } else {
            setAttribute("text-align", "center");
        }

        setAttribute("space-before", "2pt");
        setAttribute("space-after", "2pt");

        // The color value comes from the stylesheet and inline styles merged by the superclass
        // constructor, and falls back to black.
        String color = getAttribute("color");
        if (color == null || color.length() == 0) color = "black";
        if (attrs.containsKey("noshade")) setAttribute("background-color", HTMLUtil.getColorValue(color));
    }

    /**
     * Get the FO representation of the formatting object.
     * @return The FO representation of the formatting object.
     */
    @Override
    public String toString() {
        if ("none".equals(this.getAttribute("display")) || !isSupported()) return new String();

        Hashtable blockAttrs = new Hashtable();
        Hashtable inlineAttrs = new Hashtable();
        Iterator iter = mAttrs.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            Object value = mAttrs.get(key);

            // Only text-align and space-* keys go on the outer block. Every other key, such as
            // width and background-color, goes on the inline.
            if (key.equals("text-align") || key.startsWith("space-")) {
                blockAttrs.put(key, value);
            } else {
                inlineAttrs.put(key, value);
            }
        }

        StringBuffer buf = new StringBuffer();
        buf.append("<fo:block");
        buf.append(getAttributesString(blockAttrs));
        buf.append(">");
        buf.append("<fo:inline");
        buf.append(getAttributesString(inlineAttrs));
        buf.append(">");
        buf.append(HTMLUtil.getCharacter("&nbsp;"));
        buf.append("</fo:inline>");
        buf.append("</fo:block>");

        return buf.toString();
    }
}

/*
 * Renders an element and its children as one fo:block, putting the element's attributes on the
 * start tag and wrapping the children in the strings from getBeforeContentString and
 * getAfterContentString.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This is a base class to represent a FO block element.
 */
public class Block extends FormattingObject {
    public Block(String name) {
        super(name);
    }

    public Block(String name, Hashtable attrs, StyleSheetManager ssm) {
        super(name, attrs, ssm);
    }
    
    /**
     * An empty string drops the whole block, children included, from the output.
     */
    public String toString() {
        // Hide block if display is "none".
        if( "none".equals(getAttribute("display")) || !isSupported()) 
            return new String();

        StringBuffer buf = new StringBuffer();
        buf.append("<fo:block");
        buf.append(getAttributesString());
        buf.append(">");

        buf.append(getBeforeContentString());
        // Children are written in the order they were added, each through its own toString.
        for( int i = 0; i < mContents.size(); i++) {
            buf.append(mContents.elementAt(i).toString());
        }
        buf.append(getAfterContentString());

        buf.append("</fo:block>");
        return buf.toString();
    }
}

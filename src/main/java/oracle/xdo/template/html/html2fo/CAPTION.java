package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML CAPTION element.
 * The CAPTION element must immediately follow the TABLE start tag.
 * This element specifies the caption for the table.
 */
public class CAPTION extends FormattingObject {
    public CAPTION(Hashtable attrs, StyleSheetManager ssm) {
        super("caption", attrs, ssm);
        mSupportedInStrictMode = false;

        if( attrs.containsKey("align")) {
            setAttribute("caption-side", (String) attrs.get("align"));
        }
    }

    public String toString() {
        // Hide block if display is "none".
        if( "none".equals(getAttribute("display")) || !isSupported())
            return new String();

        // caption-side is read and then removed in this method, so it never reaches the FO output;
        // a second call would see null and treat the caption as top.
        String align = getAttribute("caption-side");

        // A missing, top or left caption is kept with the table that follows it; bottom or right
        // is kept with the content before it.
        if( (align == null)  ||
                    "top".equals(align)  ||
                   "left".equals(align) ) {
            // TOP or LEFT caption is kept with the following content.
            setAttribute("keep-with-next", "always");
        } else {
            // else kept with the preceding content.
            setAttribute("keep-with-previous", "always");
        }

        // Remove caption-side property
        removeAttribute("caption-side");

        StringBuffer buf = new StringBuffer();
        buf.append("<fo:block");
        buf.append(getAttributesString());
        buf.append(">");

        for( int i = 0; i < mContents.size(); i++) {
            buf.append(mContents.elementAt(i).toString());
        }

        buf.append("</fo:block>");
        return buf.toString();
    }
}

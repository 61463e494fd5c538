/*
 * Records a table column's span and maps the HTML width, align and valign attributes to FO
 * properties; it writes no markup itself, so callers read getSpan and getAttributes instead.
 */
package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML COL element.
 * The COL element identifies a column.
 */
public class COL extends FormattingObject {
    /**
     * Stays 1 when there is no span attribute.
     */
    private int mSpan = 1;

    public COL(Hashtable attrs, StyleSheetManager ssm) {
        this("col", attrs, ssm);
        mSupportedInStrictMode = false;
    }

    /**
     * COLGROUP calls this with its own name; only the one-argument constructor turns off
     * strict-mode support.
     */
    public COL(String name, Hashtable attrs, StyleSheetManager ssm) {
        super(name, attrs, ssm);

        if( attrs.containsKey("span")) {
            String attrval = (String) attrs.get("span");
            // span="3" gives 3; a non-integer value such as "two" throws NumberFormatException.
            mSpan = (new Integer(attrval)).intValue();
        }

        if( attrs.containsKey("width")) {
            setAttribute("column-width", 
                HTML2FOUtil.getLength((String) attrs.get("width")));
        }

        if( attrs.containsKey("align")) {
            setAttribute("text-align", (String) attrs.get("align"));
        }

        if( attrs.containsKey("valign")) {
            setAttribute("vertical-align", (String) attrs.get("valign"));
        }
    }

    public String toString() {
        return "";
    }

    public int getSpan() { return mSpan; }

    /**
     * Returns a new table, so adding or removing entries leaves this column's attributes
     * unchanged.
     */
    public Hashtable getAttributes() {
        return new Hashtable(mAttrs);
    }
}

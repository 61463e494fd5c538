package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents HTML COLGROUP element.
 * The COLGROUP element contains a set of COL elements.
 */
public class COLGROUP extends COL {
    /**
     * This shadows COL.mSpan, so getSpan() returns the span parsed by COL, not this field.
     */
    private int mSpan = 1;

    public COLGROUP(Hashtable attrs, StyleSheetManager ssm) {
        super("colgroup", attrs, ssm);
        mSupportedInStrictMode = false;
    }

    /**
     * Non-COL content is silently dropped. Each COL receives the group's attributes through
     * setAttributes(..., false) before it is added.
     */
    public void addContent(Object content) {
        if( content instanceof COL) {
            ((COL) content).setAttributes(mAttrs, false);
            super.addContent(content);
        }
    }

    public Vector getContent() {
        // Returns a copy of the child list.
        return new Vector(mContents);
    }
}

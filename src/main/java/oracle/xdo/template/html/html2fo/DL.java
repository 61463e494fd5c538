package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML DL element.
 * Its contents are written out without a wrapping element.
 */
public class DL extends FormattingObject {
    public DL(Hashtable attrs, StyleSheetManager ssm) {
        super("dl", attrs, ssm);
    }

    /**
     * No wrapping element is written, so the DT and DD children become sibling blocks, and the
     * DL's own attributes are not output.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        for( int i = 0; i < mContents.size(); i++) {
            buf.append(mContents.elementAt(i).toString());
        }
        
        return buf.toString();
    }
}

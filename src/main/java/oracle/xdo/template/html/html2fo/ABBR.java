package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML ABBR element.
 * The abbreviation (for example, "WWW", "Inc."). 
 * The full expansion of the abbreviation is indicated by the "title" attribute.
 */
public class ABBR extends Inline {
    private String  mTitle        = null;

    public ABBR(Hashtable attrs, StyleSheetManager ssm) {
        super("abbr", attrs, ssm);
        // Setting this false hides the element in strict mode, because isSupported() is checked
        // before output.
        mSupportedInStrictMode = false;

        if( attrs.containsKey("title")) {
            // The title is stored but not used when the element is written out.
            mTitle = (String) attrs.get("title");
        }
    }
}

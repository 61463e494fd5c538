package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML ACRONYM element.
 * The acronym (for example, "WAC", "radar").
 * The full expansion of the acronym is indicated by the "title" attribute.
 */
public class ACRONYM extends Inline {
    private String  mTitle        = null;

    public ACRONYM(Hashtable attrs, StyleSheetManager ssm) {
        super("acronym", attrs, ssm);
        // Setting this false hides the element in strict mode.
        mSupportedInStrictMode = false;

        if( attrs.containsKey("title")) {
            // The title is stored but not used when the element is written out.
            mTitle = (String) attrs.get("title");
        }
    }
}

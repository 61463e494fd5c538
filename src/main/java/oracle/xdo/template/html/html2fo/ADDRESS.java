package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML ADDRESS element.
 * The address for information on the author. 
 */
public class ADDRESS extends Block {
    public ADDRESS(Hashtable attrs, StyleSheetManager ssm) {
        super("address", attrs, ssm);
        // Setting this false hides the element in strict mode.
        mSupportedInStrictMode = false;
    }
}

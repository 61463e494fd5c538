package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML BDO element.
 * The BDO element allows authors to disable the bidirectional algorithm for selected fragments of
 * text.
 */
public class BDO extends Inline {
    public BDO(Hashtable attrs, StyleSheetManager ssm) {
        super("bdo", attrs, ssm);

        // Only the exact lowercase values "ltr" and "rtl" force an override; any other dir value
        // leaves the text unchanged.
        if( attrs.containsKey("dir")) {
            String val = (String) attrs.get("dir");

            if( val.equals("ltr")) {
                setAttribute("direction", "ltr");
                setAttribute("unicode-bidi", "bidi-override");
            } else if( val.equals("rtl")) {
                setAttribute("direction", "rtl");
                setAttribute("unicode-bidi", "bidi-override");
            }
        }
    }
}

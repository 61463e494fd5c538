package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML DIV element.
 * This class has an align attribute.
 */
public class DIV extends Block {
    public DIV(Hashtable attrs, StyleSheetManager ssm) {
        super("div", attrs, ssm);

        if( attrs.containsKey("align")) {
            // The HTML align value is copied into text-align unchanged.
            setAttribute("text-align", (String) attrs.get("align"));
        }
    }
}

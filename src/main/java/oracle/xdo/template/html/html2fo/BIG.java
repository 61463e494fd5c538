package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML BIG element.
 * Renders text in a "larger" font (relative to the default font size).
 */
public class BIG extends Inline {
    public BIG(Hashtable attrs, StyleSheetManager ssm) {
        // The size is not changed here.
        super("big", attrs, ssm);
    }
}

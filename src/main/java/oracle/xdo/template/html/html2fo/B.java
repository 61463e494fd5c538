package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML B element.
 * Renders as bold text style.
 */
public class B extends Inline {
    public B(Hashtable attrs, StyleSheetManager ssm) {
        // Bold styling is not set here.
        super("b", attrs, ssm);
    }
}

package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML EM element.
 * Renders as emphasized text.
 */
public class EM extends Inline {
    public EM(Hashtable attrs, StyleSheetManager ssm) {
        // Italic styling is not set here.
        super("em", attrs, ssm);
    }
}

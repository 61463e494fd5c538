package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML BR element.
 * Line break.
 */
public class BR extends Inline {
    public BR(Hashtable attrs, StyleSheetManager ssm) {
        super("br", attrs, ssm);

        // Line feeds must be preserved, or the "\n" content would collapse to a space.
        setAttribute("linefeed-treatment", "preserve");
        setAttribute("xml:space", "preserve");

        addContent("\n");
    }
}

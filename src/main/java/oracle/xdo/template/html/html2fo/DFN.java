package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML DFN element.
 * The defining instance of an enclosed term.
 */
public class DFN extends Inline {
    public DFN(Hashtable attrs, StyleSheetManager ssm) {
        super("dfn", attrs, ssm);
    }
}

package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML DT element.
 * Contains the definition term in a definition list.
 */
public class DT extends Block {
    public DT(Hashtable attrs, StyleSheetManager ssm) {
        // Formatting comes only from Block.
        super("dt", attrs, ssm);
    }
}

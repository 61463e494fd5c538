package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML DD element.
 * The DD element is the definition or description of the definition term in a definition list.
 */
public class DD extends Block {
    public DD(Hashtable attrs, StyleSheetManager ssm) {
        super("dd", attrs, ssm);
    }

    public String toString() {
        // Only forwards to Block.
        return super.toString();
    }
}

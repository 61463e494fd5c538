package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML CODE element.
 * Code fragment
 */
public class CODE extends Inline {
    public CODE(Hashtable attrs, StyleSheetManager ssm) {
        super("code", attrs, ssm);
    }
}

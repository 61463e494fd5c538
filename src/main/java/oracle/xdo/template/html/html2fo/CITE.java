package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML CITE element.
 * A citation, that is, a reference to other sources. 
 */
public class CITE extends Inline {
    public CITE(Hashtable attrs, StyleSheetManager ssm) {
        super("cite", attrs, ssm);
    }
}

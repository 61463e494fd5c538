package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML CENTER element.
 * Render contents centered (in HTML). 
 */
public class CENTER extends Block {
    public CENTER(Hashtable attrs, StyleSheetManager ssm) {
        super("center", attrs, ssm);
    }
}

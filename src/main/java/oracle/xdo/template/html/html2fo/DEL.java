package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML DEL element.
 * Marks deleted text.
 */
public class DEL extends Inline {
    public DEL(Hashtable attrs, StyleSheetManager ssm) {
        super("del", attrs, ssm);
    }
}

package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML BLOCKQUOTE element.
 * The BLOCKQUOTE element marks a long quotation. 
 */
public class BLOCKQUOTE extends Block {
    public BLOCKQUOTE(Hashtable attrs, StyleSheetManager ssm) {
        // Indentation is not set here.
        super("blockquote", attrs, ssm);
    }
}

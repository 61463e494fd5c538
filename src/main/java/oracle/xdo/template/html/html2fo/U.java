package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * U - converter for U element
 */
public class U extends Inline
{
    /**
     * Maps the HTML u element to an inline with the tag name "u".
     */
    public U(Hashtable attrs, StyleSheetManager ssm) {
        super("u", attrs, ssm);
    }
}

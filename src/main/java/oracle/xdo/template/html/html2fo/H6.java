package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * Formatting object representing h6 element.
 */
public class H6 extends Block {
    /**
     * Constructor.
     *
     * @param attrs Hashtable of attributes of formatting object.
     * @param ssm Stylesheet manager.
     */
    public H6(Hashtable attrs, StyleSheetManager ssm) {
        // The align attribute is applied after the constructor's style merge, so it overrides any
        // text-align from stylesheets or the style attribute.
        super("h6", attrs, ssm);
        if (attrs.containsKey("align")) setAttribute("text-align", (String)attrs.get("align"));
    }
}

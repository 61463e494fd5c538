package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * Formatting object representing h4 element.
 */
public class H4 extends Block {
    /**
     * Constructor.
     *
     * @param attrs Hashtable of attributes of formatting object.
     * @param ssm Stylesheet manager.
     */
    public H4(Hashtable attrs, StyleSheetManager ssm) {
        // The align attribute is applied after the constructor's style merge, so it overrides any
        // text-align from stylesheets or the style attribute.
        super("h4", attrs, ssm);
        if (attrs.containsKey("align")) setAttribute("text-align", (String)attrs.get("align"));
    }
}

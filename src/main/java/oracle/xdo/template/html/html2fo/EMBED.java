package oracle.xdo.template.html.html2fo;

import java.util.Hashtable;

/**
 * This class represents HTML EMBED element.
 * The EMBED element allows a document to hold an object which may be an image, audio, video, animation, etc.
 * The embedded object is not rendered.
 */
public class EMBED extends Inline {
    public EMBED(Hashtable attrs, StyleSheetManager ssm) {
        // The attributes are ignored when the element is written out.
        super("embed", attrs, ssm);
    }

    public String toString() {
        // The embedded object and any children are dropped from the output.
        return "";
    }
}

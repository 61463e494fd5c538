/*
 * A model element that XDODocument creates for a "TextBox" tag, and that passes itself to visitors
 * implementing XDOTextBox.Visitor.
 */
package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * A text box.
 */
public class XDOTextBox extends XDOElement {
    public XDOTextBox(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDOTextBox p);
    }

    /**
     * Throws ClassCastException when v does not implement XDOTextBox.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

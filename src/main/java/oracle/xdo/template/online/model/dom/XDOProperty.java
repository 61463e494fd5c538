/*
 * A model element that XDODocument creates for both the "Property" and "property" tags, and that
 * passes itself to visitors implementing XDOProperty.Visitor.
 */
package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * A key/value property of its parent item.
 */
public class XDOProperty extends XDOElement {
    public XDOProperty(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDOProperty p);
    }

    /**
     * Throws ClassCastException when v does not implement XDOProperty.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

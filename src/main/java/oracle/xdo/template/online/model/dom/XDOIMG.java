/*
 * A model element that XDODocument creates for an "Image" tag, and that passes itself to visitors
 * implementing XDOIMG.Visitor.
 */
package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * An image.
 */
public class XDOIMG extends XDOElement {
    public XDOIMG(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDOIMG p);
    }

    /**
     * Throws ClassCastException when v does not implement XDOIMG.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

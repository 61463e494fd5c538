/*
 * A model element that XDODocument creates for the exact qualified name "fo:flow"; XDOElement
 * gives it the local name "flow".
 */
package oracle.xdo.template.online.model.fo;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The fo:flow of a page sequence.
 */
public class FoFlow extends XDOElement {
    public FoFlow(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(FoFlow p);
    }

    /**
     * Throws ClassCastException when v does not implement FoFlow.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

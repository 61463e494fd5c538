package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The binding of a report item to a data field (select, sortOrder, formula attributes).
 */
public class XDOBinding extends XDOElement {
    public XDOBinding(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDOBinding p);
    }

    /**
     * A visitor that lacks XDOBinding.Visitor fails here with ClassCastException, so every visitor
     * must implement it.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

/*
 * A model element that XDODocument creates for a "LayoutGrid" tag, and that passes itself to
 * visitors implementing XDOGrid.Visitor.
 */
package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * A layout grid.
 */
public class XDOGrid extends XDOElement {
    public XDOGrid(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDOGrid p);
    }

    /**
     * Throws ClassCastException when v does not implement XDOGrid.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

/*
 * A model element that XDODocument creates for a "ColLabels" tag, and that passes itself to
 * visitors implementing XDOColLabels.Visitor.
 */
package oracle.xdo.template.online.model.shared;

import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The column labels of a crosstab.
 */
public class XDOColLabels extends XDOElement {
    public XDOColLabels(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDOColLabels p);
    }

    /**
     * Throws ClassCastException when v does not implement XDOColLabels.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

/*
 * A model element that XDODocument creates for a "RowLabels" tag, and that passes itself to
 * visitors implementing XDORowLabels.Visitor.
 */
package oracle.xdo.template.online.model.shared;

import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The row labels of a crosstab.
 */
public class XDORowLabels extends XDOElement {
    public XDORowLabels(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDORowLabels p);
    }

    /**
     * Throws ClassCastException when v does not implement XDORowLabels.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

/*
 * A model element that XDODocument creates for a "Row" tag, and that passes itself to visitors
 * implementing XDORow.Visitor.
 */
package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * A row of a table or crosstab.
 */
public class XDORow extends XDOElement {
    public XDORow(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDORow p);
    }

    /**
     * Throws ClassCastException when v does not implement XDORow.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

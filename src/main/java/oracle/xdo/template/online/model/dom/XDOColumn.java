/*
 * A model element that XDODocument creates for a "Column" tag, and that passes itself to a visitor
 * through its nested Visitor interface.
 */
package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * A column of a table or crosstab.
 */
public class XDOColumn extends XDOElement {
    public XDOColumn(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDOColumn p);
    }

    /**
     * Throws ClassCastException when v does not implement XDOColumn.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

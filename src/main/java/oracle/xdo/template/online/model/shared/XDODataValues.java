/*
 * A model element that XDODocument creates for a "DataValues" tag, and that passes itself to
 * visitors implementing XDODataValues.Visitor.
 */
package oracle.xdo.template.online.model.shared;

import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The data values (measures) of a crosstab.
 */
public class XDODataValues extends XDOElement {
    public XDODataValues(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDODataValues p);
    }

    /**
     * Throws ClassCastException when v does not implement XDODataValues.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

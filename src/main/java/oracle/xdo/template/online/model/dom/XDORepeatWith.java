/*
 * A model element that XDODocument creates for a "repeatWith" tag, and that passes itself to
 * visitors implementing XDORepeatWith.Visitor.
 */
package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * The grouping a data item repeats with.
 */
public class XDORepeatWith extends XDOElement {
    public XDORepeatWith(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDORepeatWith p);
    }

    /**
     * Throws ClassCastException when v does not implement XDORepeatWith.Visitor.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

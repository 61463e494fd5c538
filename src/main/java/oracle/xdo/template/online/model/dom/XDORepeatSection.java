/*
 * A model element that XDODocument creates for a "repeatSection" tag, and that passes itself to
 * visitors implementing XDORepeatSection.Visitor.
 */
package oracle.xdo.template.online.model.dom;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * A section repeated over the nodes its select or binding names.
 */
public class XDORepeatSection extends XDOElement {
    public XDORepeatSection(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XDORepeatSection p);
    }

    /**
     * Throws ClassCastException when v does not implement XDORepeatSection.Visitor; visitors of
     * the other element types need not implement this one.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

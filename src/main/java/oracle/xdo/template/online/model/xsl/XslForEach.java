/*
 * Stylesheet node that hands itself to a visitor through its nested Visitor interface.
 */
package oracle.xdo.template.online.model.xsl;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * An xsl:for-each.
 */
public class XslForEach extends XDOElement {
    public XslForEach(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XslForEach p);
    }

    /**
     * The visitor must implement XslForEach.Visitor, or the cast throws ClassCastException.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

/*
 * Stylesheet grouping node that hands itself to a visitor through its own nested Visitor
 * interface.
 */
package oracle.xdo.template.online.model.xsl;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * An xsl:for-each-group.
 */
public class XslForEachGroup extends XDOElement {
    public XslForEachGroup(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    public interface Visitor {
        void visit(XslForEachGroup p);
    }

    /**
     * Only visitors implementing XslForEachGroup.Visitor work here; any other XDOVisitor makes the
     * cast throw ClassCastException.
     */
    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);
    }
}

/*
 * Defines the visitable model node XDOY2MajorTick; accept casts the visitor to the nested Visitor
 * interface and throws ClassCastException if it does not implement it.
 */
package oracle.xdo.template.online.model.chart;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.util.XDOVisitor;

public class XDOY2MajorTick extends XDOChart {
    protected XDOY2MajorTick(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);    
    }

    public interface Visitor {
        void visit(XDOY2MajorTick p);
    }

    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);    
    }    
}

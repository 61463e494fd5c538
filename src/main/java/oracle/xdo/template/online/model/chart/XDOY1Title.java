/*
 * Defines the visitable model node XDOY1Title; accept casts the visitor to the nested Visitor
 * interface and throws ClassCastException if it does not implement it.
 */
package oracle.xdo.template.online.model.chart;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.util.XDOVisitor;

public class XDOY1Title extends XDOChart {
    protected XDOY1Title(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);    
    }

    public interface Visitor {
        void visit(XDOY1Title p);
    }

    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);    
    }    
}

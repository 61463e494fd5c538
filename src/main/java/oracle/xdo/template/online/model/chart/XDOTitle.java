/*
 * Defines the visitable model node XDOTitle; accept casts the visitor to the nested Visitor
 * interface and throws ClassCastException if it does not implement it.
 */
package oracle.xdo.template.online.model.chart;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.util.XDOVisitor;

public class XDOTitle extends XDOChart {
    protected XDOTitle(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);    
    }

    public interface Visitor {
        void visit(XDOTitle p);
    }

    public void accept(XDOVisitor v) {
        ((Visitor)v).visit(this);    
    }    
}

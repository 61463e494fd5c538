package oracle.xdo.template.online.model.chart;

import oracle.xdo.template.online.model.shared.XDODocument;
import oracle.xdo.template.online.model.shared.XDOElement;
import oracle.xdo.template.online.model.util.XDOVisitor;

/**
 * A node of a chart's definition (title, axes, ticks); a visitor handles each kind through the
 * node's own Visitor interface.
 */
public abstract class XDOChart extends XDOElement {
    protected XDOChart(XDODocument doc, String ns, String qname) {
        super(doc, ns, qname);
    }

    /**
     * Each subclass dispatches to its own Visitor interface, which the passed visitor must
     * implement.
     */
    public abstract void accept(XDOVisitor v);
}

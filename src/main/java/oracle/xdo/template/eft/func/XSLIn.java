/*
 * Implements IN(x, a, b, ...) as a single XPath boolean that ORs equality tests of the first
 * component against each of the others.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLIn extends XSLDecode {
    public XSLIn() {
        
    }
 

    public Element create(XMLDocument doc, Element context,
                          Vector parameters,
                          String name) throws ParseException{
        int size = parameters.size();
        // At least one candidate value is required besides the tested expression.
        if (size < 2) {
            throw new ParseException("IN statement needs 2 or more parameters");
        }
        return create0(doc, context, parameters, name);
        
    }
    
    public Element create0(XMLDocument doc, Element context,
                          Vector parameters,
                          String name) {
        int l = parameters.size();
        StringBuffer sb = new StringBuffer(100);

        String p1 = valueOf((SqlExpComponent) parameters.elementAt(0));
        String p2 = valueOf((SqlExpComponent) parameters.elementAt(1));
        // The first component's text is repeated in every test; for IN(x, 1, 2) with a type-6000 x
        // the select becomes "$x=1 or $x=2".
        sb.append(p1).append("=").append(p2);
        for (int i = 2; i < l; i++) {
            sb.append(" or ");
            p2 = valueOf((SqlExpComponent) parameters.elementAt(i));
            sb.append(p1).append("=").append(p2);
        }
        
        return appendVariable(doc, context, name, sb.toString());
    }
}

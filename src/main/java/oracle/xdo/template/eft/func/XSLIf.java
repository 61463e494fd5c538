/*
 * Implements IF(cond1, value1, cond2, value2, ..., [default]) as an xsl:choose that stores the
 * first matching value in a context variable named name + "t", then binds the caller's variable to
 * that stored value.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLIf extends XSLDecode {
    
    public Element create(XMLDocument doc, Element context,
                          Vector parameters,
                          String name) throws ParseException{
        int size = parameters.size();
        if (size < 2) {
            throw new ParseException("If statement needs 2 or more parameters");
        }
        // Returns the context element, not the new variable, because create0 appends several
        // siblings under it.
        return create0(doc, context, parameters, name);
        
    }
    
    
    public Element create0(XMLDocument doc, Element context,
                          Vector parameters,
                          String name) {
        int l = parameters.size();
        String vt = name + "t";
        StringBuffer sb = new StringBuffer(30);
        sb.append("xdoxslt:").append("set_variable").append("($").append("_XDOCTX").append(", '").append(vt).append("',");
        // Resets the temporary variable to an empty string first, so the result is empty when no
        // condition matches and there is no default.
        appendValueOf(doc, context, sb.toString() + " string(''))");
        
        String p1, p2;
        Element choose = appendChoose(doc, context);
        //construct values in order
        //using "when"
        for (int i = 1; i  < l; i += 2) {
            p1 = valueOf((SqlExpComponent)parameters.elementAt(i - 1));
            p2 = valueOf((SqlExpComponent)parameters.elementAt(i));
            Element teste = appendWhen(doc, choose, p1);
            appendValueOf(doc, teste, sb.toString() + p2 + ")");
        }
        //an odd trailing parameter is the default value
        if ((l & 1) == 1) {
            p2 = valueOf((SqlExpComponent) parameters.elementAt(l - 1));
            Element teste = appendOtherwise(doc, choose);
            appendValueOf(doc, teste, sb.toString() + p2 + ")");          
        } 
        // The buffer is reused to build the read-back call, so the set_variable prefix must not be
        // needed after this point.
        sb.setLength(0);
        sb.append("xdoxslt:").append("get_variable").append("($").append("_XDOCTX").append(", '").append(vt).append("')");
        
        appendVariable(doc, context, name, sb.toString());    
        
        return context;
    }
}

/*
 * Implements GETVAR by binding the caller's variable name to xdoxslt:get_variable($_XDOCTX, key),
 * where the key is the one parameter rendered by valueOf.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLGetVar extends XSLFunction {

    public Element create(XMLDocument doc, Element context,
                          Vector parameters,
                          String name) throws ParseException {
        // Exactly one argument is accepted; zero or several raise ParseException before any
        // element is added.
        if (parameters.size() != 1) {
            throw new ParseException("GetVar function only accept 1 parameter.");
        }
        SqlExpComponent v1 = (SqlExpComponent)parameters.elementAt(0);
        Element call = null;
        String s1 = valueOf(v1);
        try {
            StringBuffer sb = new StringBuffer(100);
            // For a literal component 'total' this builds "xdoxslt:get_variable($_XDOCTX,
            // 'total')".
            sb.append("xdoxslt:").append("get_variable").append("($").append("_XDOCTX").append(", ").append(s1).append(")");
            call = appendVariable(doc, context, name, sb.toString());
        } catch (Exception e) {
            throw new ParseException(e.getMessage());
        }

        return call;
    }
}

/*
 * Implements INSTR by binding the caller's variable to an xdoxslt:instr call. The call takes the
 * searched string, the string to find, a start position and an occurrence number, and both of the
 * last two default to 1 when omitted. The list form checks the argument count and forwards
 * positional components, using null for missing optional ones.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLInStr extends XSLFunction {
    public Element create(XMLDocument doc, Element context,
                          Vector parameters,
                          String name) throws ParseException {
        // Only two, three or four parameters are accepted; any other count raises ParseException.
        if (parameters.size() < 2 || parameters.size() > 4) {
            throw new ParseException("InStr needs more than 2 parameters");
        }

        return create(doc, context, (SqlExpComponent) parameters.elementAt(0),
                      (SqlExpComponent) parameters.elementAt(1),
                      (SqlExpComponent) (parameters.size() < 3 ?
                                         null :
                                         parameters.elementAt(2)),
                      (SqlExpComponent) (parameters.size() < 4 ?
                                         null :
                                         parameters.elementAt(3)), name);

    }

    public Element create(XMLDocument doc, Element context, SqlExpComponent v1,
                          SqlExpComponent v2, SqlExpComponent v3,
                          SqlExpComponent v4, String name) throws ParseException {
        Element call = null;
        // Hook that subclasses can override to reject arguments; here it never throws, and its
        // result is ignored.
        validate(v1, v2, v3);
        try {
            StringBuffer sb = new StringBuffer(100);
            // With only 'abc' and 'b' this yields
            // "xdoxslt:instr(string('abc'),string('b'),number(1),number(1))".
            sb.append("xdoxslt:").append ("instr(").append("string(").append(valueOf(v1)).
              append( "),string(").append(valueOf(v2)).
                    append("),number(").append(v3 != null ? valueOf(v3) : "1").
                    append("),number(").append(v4 != null ? valueOf(v4) : "1").
                    append("))");
            call = appendVariable(doc, context, name, sb.toString());
        } catch (Exception e) {
            // DOM failures from appendVariable are rethrown as ParseException carrying only the
            // original message.
            throw new ParseException(e.getMessage());
        }

        return call;
    }


    /**
     * Returns true regardless of input.
     */
    protected boolean validate(SqlExpComponent v1, SqlExpComponent v2,
                               SqlExpComponent v3) throws ParseException {
        return true;
    }

    //TEST CASE
    public static void main(String args[]) throws Exception
    {
        // Manual driver that reuses one growing parameter list to build the two-, three- and
        // four-argument forms under one stylesheet element, then prints the element through
        // RTFProperty.forceOutput.
        XMLDocument doc = new XMLDocument();
        Element e = createXSLElement(doc, "stylesheet");
        XSLInStr xslss = new XSLInStr();
        SqlExpComponent v1 = new SqlExpComponent("'aaabbbcccaaabbbcccaaa'", 34);
        SqlExpComponent v2 = new SqlExpComponent("'bbb'", 34);
        SqlExpComponent v3 = new SqlExpComponent("3", 23);
        SqlExpComponent v4 = new SqlExpComponent("4", 23);


        Vector list = new Vector(10);
        list.addElement(v1);
        list.addElement(v2);
        
        
        xslss.create(doc, e, list,"v2");
        list.addElement(v3);
        xslss.create(doc, e, list,"v3");
        list.addElement(v4);
        xslss.create(doc, e, list,"v4");            
        
        RTFProperty.forceOutput(e);
    }

}

/*
 * Generates an XSL variable that calls the xdoxslt bcd_to_ascii extension on five operands,
 * casting the first and last to strings and the middle three to numbers.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLBCDToAscii extends XSLFunction
{

  public Element create(XMLDocument xsl, Element curElm, Vector vFunc,
                        String vnInto) throws ParseException {

    // Exactly five operands are required, and they are passed on in the order given.
    if (vFunc.size() != 5)
      throw new ParseException("to_ascii needs  5 parameters" );
    return create0(xsl, curElm,
                  (SqlExpComponent) vFunc.elementAt(0),
		  (SqlExpComponent) vFunc.elementAt(1),
		  (SqlExpComponent) vFunc.elementAt(2),
		  (SqlExpComponent) vFunc.elementAt(3),
		  (SqlExpComponent) vFunc.elementAt(4),
		   vnInto);
        }

  public Element create0(XMLDocument xsl, Element curElm, 
                       SqlExpComponent v1, SqlExpComponent v2, 
		       SqlExpComponent v3, SqlExpComponent v4, 
		       SqlExpComponent v5, String vnInto)
  throws ParseException {

    Element call = null;

     

    // Generated xsl to do the operation
    try {
       // The variable element is created before the expression is built, and its select is set
       // afterwards.
       call = appendVariable(xsl, curElm, vnInto);

    StringBuffer sb = new StringBuffer(100);
    // For operands a to e the select reads xdoxslt:bcd_to_ascii(string(a), number(b), number(c),
    // number(d), string(e)).
    sb.append("xdoxslt:")
      .append("bcd_to_ascii(");
    sb.append("string(")
      .append(valueOf(v1))
      .append(")");
    sb.append(", number(")
      .append(valueOf(v2))
      .append(")");
    sb.append(", number(")
      .append(valueOf(v3))
      .append(")");
    sb.append(", number(")
      .append(valueOf(v4))
      .append(")");
    sb.append(", string(")
      .append(valueOf(v5))
      .append("))");
 
     call.setAttribute("select", sb.toString());
     return call;
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }	    
  }


}

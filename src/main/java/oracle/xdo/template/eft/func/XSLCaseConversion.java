/*
 * Generates an XSL variable whose select calls xdoxslt:convert_case with both operands cast to
 * strings, keeping their order.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLCaseConversion extends XSLFunction
{

  public Element create(XMLDocument xsl, Element curElm, Vector vFunc,
                        String vnInto) throws ParseException {

    // Exactly two operands are required; any other count raises ParseException.
    if (vFunc.size() != 2)
      throw new ParseException("case_Conversion needs 2 parameters" );
    return create0(xsl, curElm,
                  (SqlExpComponent) vFunc.elementAt(0),
		  (SqlExpComponent) vFunc.elementAt(1),
		   vnInto);
        }

  public Element create0(XMLDocument xsl, Element curElm, 
                       SqlExpComponent v1, SqlExpComponent v2, 
		   String vnInto)
  throws ParseException {

    Element call = null;
    // Generated xsl to do the operation
    try {
       // The variable is created before its select is set, and for operands a and b the select
       // becomes xdoxslt:convert_case(string(a), string(b)).
       call = appendVariable(xsl, curElm, vnInto);

    StringBuffer sb = new StringBuffer(100);
    sb.append("xdoxslt:")
      .append("convert_case(");
    sb.append("string(")
      .append(valueOf(v1))
      .append(")");
    sb.append(", string(")
      .append(valueOf(v2))
      .append("))");
 
     call.setAttribute("select", sb.toString());
     return call;
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }	    
  }

}

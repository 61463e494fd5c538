/*
 * Generates an XSL variable calling xdoxslt:convert_base with three operands: the value, followed
 * by two operands that are always cast to strings.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLConvert extends XSLFunction
{

  public Element create(XMLDocument xsl, Element curElm, Vector vFunc,
                        String vnInto) throws ParseException {

    // Exactly three operands are required.
    if (vFunc.size() != 3)
      throw new ParseException("Decode needs more than 3 parameters" );

    return create0(xsl, curElm, 
                  (SqlExpComponent) vFunc.elementAt(0),
		  (SqlExpComponent) vFunc.elementAt(1),
		  (SqlExpComponent) vFunc.elementAt(2),
		   vnInto);
        }

  public Element create0(XMLDocument xsl, Element curElm, 
                       SqlExpComponent v1, SqlExpComponent v2, 
		   SqlExpComponent v3, String vnInto)
  throws ParseException {

    Element call = null;
    // Generated xsl to do the operation
    try {
       // The variable is created empty, and its select is set once the expression is built.
       call = appendVariable(xsl, curElm, vnInto);

    StringBuffer sb = new StringBuffer(100);
    sb.append("xdoxslt:")
      .append("convert_base(");
    // Only an operand of type 6000 is wrapped in string(); any other is passed unconverted, giving
    // for example convert_base(v, string(a), string(b)).
    if(v1.getType() == 6000)
    sb.append("string(")
      .append(valueOf(v1))
      .append(")");
    else
    sb.append(valueOf(v1)) ;
    sb.append(", string(")
      .append(valueOf(v2))
      .append("), string(")
      .append(valueOf(v3))
      .append("))");
 
     call.setAttribute("select", sb.toString());
     return call;
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }	    
  }

}

/*
 * Generates an XSL variable that calls xdoxslt:chr with one or two operands, each quoted by
 * UtilFunction.wrapValue and then wrapped in string().
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLChr extends XSLFunction
{

  public Element create(XMLDocument xsl, Element curElm, Vector vFunc,
                        String vnInto) throws ParseException {

    int i = vFunc.size();
    // Only one or two operands are accepted; any other count raises ParseException.
    if(i == 1 || i == 2)
      return create0(xsl, curElm,
                  vFunc,
		   vnInto);
    throw new ParseException("format_date operation don't accept " + 
                             vFunc.size() + " parameters");
        }

  public Element create0(XMLDocument xsl, Element curElm, 
                       Vector vFunc, 
		   String vnInto)
  throws ParseException {

    Element call = null;
    // Generated xsl to do the operation
    try {
       call = appendVariable(xsl, curElm, vnInto, 
		       makeExpression(vFunc));
    
     return call;
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }	    
  }
  protected String makeExpression (Vector vFunc)
  {
     StringBuffer sb = new StringBuffer(100);
    String param1 = valueOf((SqlExpComponent) vFunc.elementAt(0));
    // wrapValue quotes text that neither starts nor ends with a quote and does not start with $,
    // so 65 becomes '65' while $CODE is left as it is.
    param1 = UtilFunction.wrapValue(param1);

    String param2 = "";
   
    sb.append("xdoxslt:")
      .append("chr(string(")
      .append(param1).append(")");
   
    // An optional second operand becomes a second string argument, for example
    // xdoxslt:chr(string('65'), string('x')).
    if(vFunc.size() == 2)
    {
      param2 = valueOf((SqlExpComponent) vFunc.elementAt(1));
      param2 = UtilFunction.wrapValue(param2);

      sb.append(", string(").append(param2).append(")");
     
    }
    sb.append(")");

    return sb.toString();
  }
}

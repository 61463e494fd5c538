/*
 * Binds a single operand, unchanged, to an XSL variable named vnInto.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLDate extends XSLFunction
{

  public Element create(XMLDocument xsl, Element curElm, Vector vFunc,
                        String vnInto) throws ParseException {

    // date operation accept only one parameter
    if (vFunc.size() != 1)
      throw new ParseException("count operation don't accept " + 
                               vFunc.size() + " parameters");

    return create(xsl, curElm, (SqlExpComponent) vFunc.elementAt(0), vnInto);
  }

   protected String makeExpression (SqlExpComponent v1)
  {
    StringBuffer sb = new StringBuffer(100);

    // No conversion is added, so the variable's select is exactly the operand's text as valueOf
    // renders it.
    sb.append( valueOf(v1) );
      
    return sb.toString();
  }

  public Element create(XMLDocument xsl, Element curElm, 
                       SqlExpComponent v1, String vnInto)
  throws ParseException {

    Element call = null;
    // Generated xsl to do the operation
    try {
     // Any exception while appending the variable is rethrown as ParseException carrying the same
     // message.
     call = appendVariable(xsl, curElm, vnInto, makeExpression(v1));
     return call;
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }	    
  }
}

/*
 * Generates an XSL variable that holds either a count of one operand or, when a second operand is
 * given, a call to the xdoxslt count extension with a boolean flag. create picks the one-operand
 * or two-operand overload by operand count, and each overload builds its text with the matching
 * makeExpression and appends it as variable vnInto.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLCount extends XSLFunction
{

  public Element create(XMLDocument xsl, Element curElm, Vector vFunc,
                        String vnInto) throws ParseException {

    // count operation accepts only one or two parameters
    if (vFunc.size() != 1 && vFunc.size() != 2)
      throw new ParseException("count operation don't accept " + 
                               vFunc.size() + " parameters");
    // One operand uses the plain count, while two operands use the flagged extension call.
    if(vFunc.size() == 1)
    return create(xsl, curElm, (SqlExpComponent) vFunc.elementAt(0), vnInto);
    else
    return create(xsl, curElm, (SqlExpComponent) vFunc.elementAt(0),
                  (SqlExpComponent) vFunc.elementAt(1), vnInto);
        }

  protected String makeExpression (SqlExpComponent v1, SqlExpComponent v2)
  {
    StringBuffer sb = new StringBuffer(100);

    // An operand of type 7000 is rendered with the single-argument valueOf, and any other with
    // valueOf(v1, false).
    if(v1.getType() == 7000)
     sb.append("xdoxslt:")
      .append("count(").append( valueOf(v1) );
    else
     sb.append("xdoxslt:")
      .append("count(").append( valueOf(v1, false) );
    sb.append(", ");
    // The flag is true() only when the second operand's text is POSITIVE_NUMBER in any letter
    // case, so positive_number gives xdoxslt:count(x, true()) and any other text gives false().
    if(v2.getComponent().equalsIgnoreCase("POSITIVE_NUMBER"))
    sb.append("true()");
    else
    sb.append("false()");
    sb.append(")");

    return sb.toString();
  }

  protected String makeExpression (SqlExpComponent v1)
  {
    StringBuffer sb = new StringBuffer(100);

    // An operand of type 7000 is used as the result itself, without count() around it; every other
    // operand is wrapped in XPath count().
    if(v1.getType() == 7000)
     sb.append( valueOf(v1) );
    else
     sb.append("count(").append( valueOf(v1, false) ).append(")");
    return sb.toString();
  }

  public Element create(XMLDocument xsl, Element curElm, 
                       SqlExpComponent v1, String vnInto)
  throws ParseException {

    Element call = null;
    // Generated xsl to do the operation
    try {
     call = appendVariable(xsl, curElm, vnInto, makeExpression(v1));
     return call;
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }	    
  }
  public Element create(XMLDocument xsl, Element curElm, 
                       SqlExpComponent v1, SqlExpComponent v2, String vnInto)
  throws ParseException {

    Element call = null;

    // Generated xsl to do the operation
    try {
     call = appendVariable(xsl, curElm, vnInto, makeExpression(v1, v2));
     
         return call;
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }	    
  }
}

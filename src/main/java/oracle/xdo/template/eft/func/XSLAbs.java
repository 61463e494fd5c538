/*
 * Generates an XSL variable holding the absolute value of one operand, either as plain XPath
 * arithmetic or, in BigDecimal mode, through the xdoxslt absolute extension.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLAbs extends XSLFunction
{

  /**
   * Accepts exactly one operand; any other count raises ParseException.
   */
  public Element create(XMLDocument xsl, Element curElm, Vector vFunc,
                        String vnInto) throws ParseException {
    if (vFunc.size() != 1)
      throw new ParseException("Abs needs one 1 parameter");

    return create(xsl, curElm, (SqlExpComponent) vFunc.elementAt(0), vnInto);
  }

  public Element create(XMLDocument xsl, Element curElm, 
                       SqlExpComponent v1, String vnInto)
  throws ParseException {

    Element call = null;

    validate(v1);

    // Generated xsl to do the operation
    try {
      StringBuffer sb = new StringBuffer(100);
      // Without BigDecimal mode the number is multiplied by its sign, so an operand of -3 gives -3
      // * xdoxslt:ifelse(-3>=0, 1, -1), which is 3.
      if( !mBigDecimalMode ) {
        sb.append( numberOf(v1) ).append(" * ").append("xdoxslt:")
          .append("ifelse(")
          .append(numberOf(v1))
          .append(">=0, 1, -1)");
      } else {
        sb.append("xdoxslt:")
          .append("absolute(")
          .append(valueOf(v1))
          .append(")");
      }
      call = appendVariable(xsl, curElm, vnInto, sb.toString());

      return call;

    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }	    
  }

  protected boolean validate(SqlExpComponent v1) throws ParseException
    {
    return true;
  }

}

/*
 * Builds the XSL variable vnInto for a two-operand addition. create uses a date-offset call when
 * the first operand is date-typed, and otherwise uses makeExpression. Subclasses such as XSLConcat
 * override makeExpression to produce other binary expressions while keeping this creation path.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLAdd extends XSLFunction {

	public XSLAdd()
        {
	} 
	
  /**
   * Exactly two operands are required.
   */
  public Element create(XMLDocument xsl, Element curElm, Vector vFunc,
                        String vnInto) throws ParseException {
    if (vFunc.size() != 2)
      throw new ParseException("Simple operation don't accept " + 
                               vFunc.size() + " parameters");

    return create(xsl, curElm, (SqlExpComponent) vFunc.elementAt(0),
                  (SqlExpComponent) vFunc.elementAt(1), vnInto);
  }

  protected String makeExpression(SqlExpComponent v1, SqlExpComponent v2) {
    StringBuffer sb = new StringBuffer(100);

    // Plain mode emits XPath a+b on the numberOf forms, while BigDecimal mode passes the raw
    // values to xdoxslt:add.
    if( !mBigDecimalMode ) {
      sb.append( numberOf(v1) ).append("+").append( numberOf(v2) );
    } else {
      sb.append("xdoxslt:")
        .append("add(")
        .append( valueOf(v1) ).append(", ")
        .append( valueOf(v2) ).append(")");
    }
    return sb.toString();
  }

protected String makeExpression1(SqlExpComponent v1, SqlExpComponent v2) 
{
		StringBuffer sb = new StringBuffer(100);
		// Shifts the date by the numeric second operand, with the direction passed as the string
		// '+'.
		sb.append("xdoxslt:").append("ora_format_date_offset(");
		sb .append(valueOf(v1) ).append(",").append( numberOf(v2) )
		.append(", string('+')")
		.append(")");
		return sb.toString();
}

public Element create(XMLDocument xsl, Element curElm, 
                       SqlExpComponent v1, SqlExpComponent v2, String vnInto)
  throws ParseException {

    Element call = null;

    validate(v1, v2);

    // Generated xsl to do the operation
    try {
	    // Only a non-null, date-typed first operand takes the date-offset path; every other case
	    // goes to makeExpression, including in subclasses.
	    if(v1 != null && v1.isDateType())
	    {
		    call = appendVariable(xsl, curElm, vnInto, 
				    makeExpression1(v1,v2));
	    }
	    else
	    {
		    call = appendVariable(xsl, curElm, vnInto, 
				    makeExpression(v1,v2));
	    }
	    return call;

    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }
  }

  protected boolean validate(SqlExpComponent v1, SqlExpComponent v2) throws ParseException {
    return true;
  }

}

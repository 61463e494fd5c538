/*
 * Base for single-operand functions. The vector create requires exactly one parameter, runs
 * validate, and then binds the string from makeExpression to a variable named name through
 * appendVariable. Here the expression is XPath not(); subclasses such as XSLIsNull and
 * XSLIsNotNull replace only makeExpression. Failures while appending are rethrown as a
 * ParseException with the original message.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLNot extends XSLFunction {

  public Element create(XMLDocument doc, Element context, Vector parameters,
                        String name) throws ParseException {
    if (parameters.size() != 1)
      throw new ParseException(
                              "NOT/IS NOT NULL/IS NULL operation don't accept " +
                              parameters.size() + " parameters");
    return create(doc, context, (SqlExpComponent) parameters.elementAt(0),
                  name);
  }

  protected String makeExpression(SqlExpComponent expr) {
    StringBuffer sb = new StringBuffer(100);
    sb.append("not(").append(valueOf(expr)).append(")");

    return sb.toString();
  }

  public Element create(XMLDocument doc, Element context,
                        SqlExpComponent expr, String name)
    throws ParseException {
    Element call = null;
    validate(expr);
    try {
      call = appendVariable(doc, context, name, makeExpression(expr));
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }
    return call;
  }

  /**
   * Always returns true; a subclass can override this to throw a ParseException before
   * appendVariable runs.
   */
  protected boolean validate(SqlExpComponent expr) throws ParseException {
    return true;
  }

}

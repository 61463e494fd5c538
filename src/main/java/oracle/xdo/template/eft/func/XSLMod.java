/*
 * Generates an XPath mod expression over two operands converted by numberOf and binds it to a
 * variable named name. The vector form requires exactly two parameters. It then calls validate,
 * which accepts every operand here, before appendVariable. Any failure while appending is rethrown
 * as a ParseException with the same message. main builds a stylesheet element with sample operands
 * and prints the result with RTFProperty.forceOutput.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLMod extends XSLFunction {

  public Element create(XMLDocument doc, Element context, Vector parameters, String name)
    throws ParseException {
    if (parameters.size() != 2)
      throw new ParseException("Simple operation don't accept " +
                               parameters.size() + " parameters");

    return create(doc, context, (SqlExpComponent) parameters.elementAt(0),
                  (SqlExpComponent) parameters.elementAt(1), name);
  }

  protected String makeExpression(SqlExpComponent dividend, SqlExpComponent divisor) {
    StringBuffer sb = new StringBuffer(100);

    // XPath mod keeps the sign of the dividend; for example, -7 mod 3 gives -1, and 7 mod -3 gives
    // 1.
    sb.append(numberOf(dividend)).append(" mod ").append(numberOf(divisor));

    return sb.toString();
  }

  public Element create(XMLDocument doc, Element context, SqlExpComponent dividend, SqlExpComponent divisor,
                        String name)
    throws ParseException {
    Element call = null;
    validate(dividend, divisor);
    try {
      call = appendVariable(doc, context, name, makeExpression(dividend, divisor));
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }

    return call;
  }

  /**
   * Hook that lets subclasses reject operands before the expression is built; this version never
   * throws.
   */
  protected boolean validate(SqlExpComponent dividend, SqlExpComponent divisor)
    throws ParseException {

    return true;
  }

  /**
   * Demo entry point that uses sample components of types 6000 and 23 as the dividend and divisor.
   */
  public static void main(String[] args) throws Exception {
    XMLDocument doc = new XMLDocument();
    Element e = createXSLElement(doc, "stylesheet");

    XSLMod function = new XSLMod();
    SqlExpComponent operand1 = new SqlExpComponent("v1", 6000);
    SqlExpComponent operand2 = new SqlExpComponent("123", 23);
    function.create(doc, e, operand1, operand2, "result");
    RTFProperty.forceOutput(e);
  }
}

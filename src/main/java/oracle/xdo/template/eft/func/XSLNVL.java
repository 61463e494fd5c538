/*
 * Implements NVL: the result is the first operand unless its value equals the empty string, in
 * which case it is the second. create appends an xsl:choose whose when and otherwise branches each
 * store the chosen value through xdoxslt:set_variable on $_XDOCTX, under name with "t" appended.
 * It then appends an xsl:variable named name that reads the value back with get_variable. The
 * choose must come before the variable in context, so that the value is stored before it is read.
 * main runs this on sample operands with statement-level logging.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLNVL extends XSLFunction {

  public Element create(XMLDocument doc, Element context, Vector parameters, String name)
    throws ParseException {
    // Exactly two operands are required: the value to test and the fallback.
    if (parameters.size() != 2)
      throw new ParseException("XSLNVL operation don't accept " +
                               parameters.size() + " parameters");

    return create(doc, context, (SqlExpComponent) parameters.elementAt(0),
                  (SqlExpComponent) parameters.elementAt(1), name);
  }

  public Element create(XMLDocument doc, Element context, SqlExpComponent value, SqlExpComponent fallback,
                        String name)
    throws ParseException {
    Element call = null;
    Element  call1 = null;

    try {
        call1 = appendChoose(doc, context);
        // The empty string stands for null here, so a value of '' takes the otherwise branch with
        // the fallback.
        call = appendWhen(doc, call1, valueOf(value)+"!=''");
        XSLFunction.appendValueOf(doc, call, makeExpression1(name, valueOf(value)));
        call1 =  appendOtherwise(doc, call1);
        XSLFunction.appendValueOf(doc, call1, makeExpression1(name, valueOf(fallback)));

        // The returned element is this variable; the choose that sets the value has already been
        // appended to context just before it.
        call = appendVariable(doc, context, name, makeExpression(name));
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }

    return call;
  }


  /**
   * Read-back key; for example, name result reads the key 'resultt', which must match the key
   * written by makeExpression1.
   */
  protected String makeExpression(String name) {
    StringBuffer sb = new StringBuffer();
    sb.append("xdoxslt:").append("get_variable($").append("_XDOCTX").append(", '")
      .append(name).append("t").append("')");

    return sb.toString();
  }
  /**
   * Write side of the same key. The value is appended after the key and a comma, so the call
   * becomes set_variable($_XDOCTX, 'resultt', value).
   */
  protected String makeExpression1(String name, String value) {
    StringBuffer sb = new StringBuffer();
    sb.append("xdoxslt:").append("set_variable($").append("_XDOCTX").append(", '")
      .append(name).append("t").append("', ")
      .append(value);
    sb.append(")");
    return sb.toString();
  }
  public static void main(String[] args) throws Exception {
    Logger.setLevel(Logger.STATEMENT);
    XMLDocument doc = new XMLDocument();
    Element e = createXSLElement(doc, "stylesheet");
    XSLNVL function = new XSLNVL();
    SqlExpComponent operand1 = new SqlExpComponent("v1", 6000);
    SqlExpComponent operand2 = new SqlExpComponent("123", 23);
    function.create(doc, e, operand1, operand2, "result");
    RTFProperty.output(e);
  }
}

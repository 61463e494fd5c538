package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/** 
 * Implement caucho xpath function. 
 * If we want to use <?xpath:expr(expression)?> to call some functions
 * that can't be handled by SQL functions, then we can not validate
 * the arguments used in the "expression". So, there is no need to 
 * do any validation
 */
public class XSLXPathExpr extends XSLFunction
{

  public XSLXPathExpr()
  {
  }

  public Element create(XMLDocument doc, Element parent, Vector params, String name) throws ParseException
  {
    if (params.size() != 1)
    {
      throw new ParseException("XPATH function only accept 1 parameter");
    }
    SqlExpComponent value = (SqlExpComponent)params.elementAt(0);

    Element call = null;

    String expr = valueOf(value);
    try
    {
      // Quotes are stripped only when both ends have one; a lone "'" makes substring throw, which
      // becomes a ParseException below.
      if (expr.startsWith("'") && expr.endsWith("'"))
      {
        // strip the single quote
        expr = expr.substring(1, expr.length()-1);
      }
      // replace escaped apostrophes with quotes
      expr = expr.replaceAll("&apos;", "'");
      // The expression is used as given, with no check of its content.
      call = appendVariable(doc, parent, name, expr);
    }
    catch (Exception e)
    {
      throw new ParseException(e.getMessage());
    }
    return call;
  }
}

/*
 * Emits an XSL variable whose select calls xdoxslt:toCheckNumber with the locale variable
 * $_XDOLOCALE first and then each template argument wrapped in string(). Between two and five
 * arguments are accepted.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/** 
 * There is no such function in SQL. 
 * It is just for template writer
 */
public class XSLToCheckNumber extends XSLFunction
{
  public XSLToCheckNumber()
  {
  }

// ------------------------------------------------------------------------
//                            Methods from XSLFunction
// ------------------------------------------------------------------------

  public Element create(XMLDocument doc, Element parent, Vector params, String name) throws ParseException
  {
    // Bounds are inclusive, so counts 2 through 5 pass.
    if (params.size() < 2 || params.size() > 5)
    {
      throw new ParseException("to_check_number operation doesn't accept " + params.size() + " parameters.");
    }
    
    Element call = null;
    try
    {
      call = appendVariable(doc, parent, name, makeExpression(params));
    }
    catch (Exception e)
    {
      throw new ParseException(e.getMessage());
    }
    return call;
  }

  protected String makeExpression(Vector params)
  {
    StringBuffer sb = new StringBuffer(100);
    sb.append("xdoxslt:toCheckNumber(").
       append("$_XDOLOCALE");
    // Each argument adds ",string(v)", so two arguments a and b give
    // xdoxslt:toCheckNumber($_XDOLOCALE,string(a),string(b)).
    for (int i=0; i<params.size(); i++)
    {
      sb.append(",string(");
      SqlExpComponent value = (SqlExpComponent)params.elementAt(i);
      sb.append(valueOf(value) + ")");
    }
       
    sb.append(")");

    return sb.toString();
  }
}

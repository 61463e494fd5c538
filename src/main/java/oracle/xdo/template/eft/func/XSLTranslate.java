/*
 * Builds an XSL variable for a three-argument translate call. create checks the count and passes
 * the components in order as base, value and replace to create0. create0 sets the variable's
 * select attribute to xdoxslt:ora_translate with each argument wrapped in string().
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/** 
 * translate, replace...
 */
public class XSLTranslate extends XSLFunction
{

  public XSLTranslate()
  {
  }

  public Element create(XMLDocument doc, Element parent, Vector params, String name) throws ParseException
  {
    // Exactly three arguments are accepted; any other count fails before any element is cast.
    if (params.size() != 3)
    {
      throw new ParseException("Decode needs more than 3 parameters");
    }

    return create0(doc, parent, (SqlExpComponent)params.elementAt(0), 
                         (SqlExpComponent)params.elementAt(1),
                         (SqlExpComponent)params.elementAt(2), name);
  }

  public Element create0(XMLDocument doc, Element parent, SqlExpComponent base, SqlExpComponent value, SqlExpComponent replace, String name) throws ParseException
  {
    Element call = null;
    try
    {
      // The variable element is created first and its select attribute filled afterwards; a
      // failure in either step becomes a ParseException carrying the message.
      call = appendVariable(doc, parent, name);

      StringBuffer sb = new StringBuffer(100);
      sb.append("xdoxslt:").
         append("ora_translate(").
         append("string(").append(valueOf(base)).append("), ").
         append("string(").append(valueOf(value)).append("), ").
         append("string(").append(valueOf(replace)).append("))");
      call.setAttribute("select", sb.toString());
    }
    catch (Exception e)
    {
      throw new ParseException(e.getMessage());
    }
    return call;
  }
}

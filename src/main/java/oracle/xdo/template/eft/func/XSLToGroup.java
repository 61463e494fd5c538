package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/** 
 * there is no such function in SQL. It is constructed by XML generator to collect multiple
 * elements into one element for group purpose.
 */
public class XSLToGroup extends XSLFunction
{
  public XSLToGroup()
  {
  }

// ------------------------------------------------------------------------
//                            Methods from XSLFunction
// ------------------------------------------------------------------------
  // fn -- 'to_group'    params -- [level+(comp) | "field/group_name"]* 
  public Element create(XMLDocument doc, Element parent, Vector params, String name) throws ParseException
  {
    // Rejected here because makeExpression reads the first element unconditionally.
    if (params.size() == 0)
    {
      throw new ParseException("ToGroup operation should have at least 1 parameter");
    }
    Element call = null;
    validate(params);
    try
    {
      call = appendVariable(doc, parent, name);
      // The select attribute is set after the variable is created, not passed to appendVariable.
      call.setAttribute("select", makeExpression(params));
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
    // All components are joined by commas inside one quoted literal, so the result is a single
    // string, e.g. a and b give "string('a,b')".
    sb.append("string('").
       append(groupValueOf((SqlExpComponent)params.elementAt(0)));
    for (int i=1; i<params.size(); i++)
    {
      sb.append(",").append(groupValueOf((SqlExpComponent)params.elementAt(i)));
    }
    sb.append("')");
    return sb.toString();
  }

  /**
   * Type 2000 components skip valueOf, so their text must already be fit to sit inside the quotes.
   */
  protected String groupValueOf(SqlExpComponent comp)
  {
    // components of type 2000 are used verbatim
    return comp.getType() == 2000 ? 
              comp.getComponent() : valueOf(comp); 
  }

  protected boolean validate(Vector params) throws ParseException
  {
    SqlExpComponent comp = null;
    return true;
  }
}

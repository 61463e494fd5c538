/*
 * Renders a call to the function named by the constructor argument as an XSL variable, without
 * checking argument count or types. makeExpression removes the first six characters of that name
 * and joins the rendered arguments with ", " inside parentheses. main builds a sample variable for
 * substring and prints it.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/** 
 * Support xpath functions. We can not validate the
 * fields and datatypes used in these functions...
 * For user function, SQL function, and caucho function
 * The internal name is "xpath:xxx".
 */
public class XSLXPathFunction extends XSLFunction
{
  /**
   * Held as given, prefix included, and read on every makeExpression call.
   */
  protected String mFuncName;
  public XSLXPathFunction(String funcName)
  {
    mFuncName = funcName;
  }

  public Element create(XMLDocument doc, Element parent, Vector params, String name) throws ParseException
  {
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
    // drop the "xpath:" prefix
    sb.append(mFuncName.substring(6, mFuncName.length())).
       append("(");
    // With no arguments the result is just the name and empty parentheses, e.g. "substring()".
    if (params.size() > 0)
    {
      sb.append(valueOf((SqlExpComponent)params.elementAt(0) ) );
      for (int i=1; i<params.size(); i++) 
      {
        sb.append(", ").append(valueOf((SqlExpComponent)params.elementAt(i)));
      }
    }
    sb.append(")");
    return sb.toString(); 
  }

  public static void main(String[] argv) throws Exception
  {
    XMLDocument doc = new XMLDocument();
    Element e = XSLFunction.createXSLElement(doc, "stylesheet");
    XSLXPathFunction xslss = new XSLXPathFunction("xpath:substring");
    SqlExpComponent firstArg = new SqlExpComponent("vv1", 6000);
    SqlExpComponent secondArg = new SqlExpComponent("10", 23);
    SqlExpComponent thirdArg = new SqlExpComponent("12", 34);
    Vector params = new Vector(3);
    params.addElement(firstArg);
    params.addElement(secondArg);
    params.addElement(thirdArg);
    xslss.create(doc, e, params, "result1");
    RTFProperty.forceOutput(e);
  }

}

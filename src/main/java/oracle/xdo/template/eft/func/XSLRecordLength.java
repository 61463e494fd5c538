/*
 * Handles a zero-argument record-length function by adding a parameter to the enclosing
 * xsl:template instead of emitting an expression. create climbs to the nearest xsl:template
 * ancestor, sets its paramName attribute to name, and inserts an xsl:param of that name as the
 * template's first child. Unlike the message-length variant, it adds no prefix and flags no global
 * setting. makeExpression separately reads a context variable keyed by a prefix of the component.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;


public class XSLRecordLength extends XSLFunction {
  public Element create(XMLDocument doc, Element context, Vector parameters, String name)
                                    throws ParseException {
    if(parameters.size() !=0){
      throw new ParseException("Message Length operation don't accept "+
                                    parameters.size()+" parameters");
    }
    create(doc, context, name);
    return context;
  }

  public Element create(XMLDocument doc, Element context, String name)
                                    throws ParseException {
    Element call = context;
    try{
      // A context without an xsl:template ancestor makes the upward walk fail, and that failure is
      // rethrown as a ParseException.
      while(!"xsl:template".equals(call.getTagName())){
        call = (Element)call.getParentNode();
      }

      call.setAttribute("paramName",name);
      Element child = createXSLElement(doc,"param");
      child.setAttribute("name",name);
      call.insertBefore(child,call.getFirstChild());
    }catch(Exception e){
      throw new ParseException(e.getMessage());
    }
    return context;
  }

  protected String makeExpression(SqlExpComponent expr) {
    StringBuffer sb = new StringBuffer();

    sb.append("xdoxslt:").append("get_variable($").append("_XDOCTX").append(", '")
      .append(expr.getComponent().substring(0,4));
    sb.append("')");

    return sb.toString();
  }
}

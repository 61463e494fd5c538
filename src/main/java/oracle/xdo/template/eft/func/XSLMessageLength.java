/*
 * Handles a zero-argument message-length function by changing the enclosing xsl:template into one
 * that takes a parameter, instead of emitting an expression. create walks up from context to the
 * nearest xsl:template ancestor and stores "MESSAGE," plus name in its paramName attribute. It
 * then inserts an xsl:param named name as the template's first child and flags MESSAGE in the
 * document's global settings table. Both create methods return the original context element.
 */
package oracle.xdo.template.eft.func;

import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.template.eft.EFTTextTokenTypes;
import oracle.xdo.template.rtf.util.ContextPool;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;


public class XSLMessageLength extends XSLFunction {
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
      // A context with no xsl:template ancestor makes the upward walk fail on a non-element
      // parent, and that failure surfaces as a ParseException.
      while(!"xsl:template".equals(call.getTagName())){
        call = (Element)call.getParentNode();
      }

      call.setAttribute("paramName",new String("MESSAGE,"+name));
      Element child = createXSLElement(doc,"param");
      child.setAttribute("name",name);
      // Inserting before the first child keeps the parameter ahead of the other template content,
      // as XSLT requires for xsl:param.
      call.insertBefore(child,call.getFirstChild());
      java.util.Hashtable settings = (Hashtable) ContextPool.getContext(doc, EFTTextTokenTypes.GLOBAL_SETTINGS);
      settings.put("MESSAGE",Boolean.TRUE);
    }catch(Exception e){
      throw new ParseException(e.getMessage());
    }
    return context;
  }
}

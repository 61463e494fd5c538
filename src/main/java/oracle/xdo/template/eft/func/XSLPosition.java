/*
 * Binds the current context position, XPath position(), to a variable named name, and the vector
 * form rejects any parameters. Errors from appendVariable are rethrown as a ParseException
 * carrying the original message.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLPosition extends XSLFunction {

  public Element create(XMLDocument doc, Element context, Vector parameters,
                        String name) throws ParseException {
    if (parameters.size() != 0)
      throw new ParseException(
                              "position operation don't accept any parameters");
    return create(doc, context, name);
  }

  public Element create(XMLDocument doc, Element context, String name)
    throws ParseException {

    try {
			StringBuffer sb = new StringBuffer(30);
			sb.append("position()");
      // position() is evaluated where the variable is placed, so the value depends on the node set
      // being iterated at that point.
      return appendVariable(doc, context, name, sb.toString());
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }
  }
}

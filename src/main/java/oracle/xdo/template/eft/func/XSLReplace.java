/*
 * Emits an xdoxslt:replace call over source, search and replacement, each coerced by string(), as
 * the select of a variable named name. With two parameters, the replacement defaults to a
 * component with text '' and type 34. Three parameters are passed through unchanged, and any other
 * count is a ParseException.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLReplace extends XSLFunction {
  public Element create(XMLDocument doc, Element context, Vector parameters, String name)
    throws ParseException {
    int size = parameters.size();

    if (size != 3 && size != 2) {
      throw new ParseException("Replace operation only accept 3 or 2 parameters");
    }

    if (size == 3) {
      return create(doc, context, (SqlExpComponent) parameters.elementAt(0),
                    (SqlExpComponent) parameters.elementAt(1),
                    (SqlExpComponent) parameters.elementAt(2), name);
    } else {
      // The default replacement becomes string(''), so the generated call always has three
      // arguments.
      return create(doc, context, (SqlExpComponent) parameters.elementAt(0),
                    (SqlExpComponent) parameters.elementAt(1),
                    new SqlExpComponent("''", 34), name);
    }
  }

  public Element create(XMLDocument doc, Element context, SqlExpComponent source, SqlExpComponent search,
                        SqlExpComponent replacement, String name)
    throws ParseException {
    Element call = null;

    try {
      // The variable is created first and its select attribute is filled in afterwards. The other
      // functions here instead pass the expression directly to appendVariable.
      call = appendVariable(doc, context, name);
      StringBuffer sb = new StringBuffer(64);
      sb.append("xdoxslt:replace(")
      .append("string(").append(valueOf(source)).append("),")
      .append("string(").append(valueOf(search)).append("),")
      .append("string(").append(valueOf(replacement)).append("))");
      call.setAttribute("select", sb.toString());
    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }
    return call;
  }

  /**
   * Accepts any operand.
   */
  protected boolean validate(SqlExpComponent expr) throws ParseException {
    return true;
  }
}

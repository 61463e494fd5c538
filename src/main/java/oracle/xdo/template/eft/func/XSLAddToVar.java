/*
 * Generates XSL that adds an amount to a named runtime variable held in the $_XDOCTX context, and
 * also binds the amount to the variable vnInto.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLAddToVar extends XSLFunction
{

  public XSLAddToVar() {
  }

  public Element create(XMLDocument xsl, Element curElm, Vector vFunc,
                        String vnInto)
    throws ParseException {
    // Should have only 2 operands
    if (vFunc.size() != 2)
        throw new ParseException("AddToVar function only accept 2 parameters");

    // v1 gives the context variable's name expression and v2 gives the amount to add to it.
    SqlExpComponent v1 = (SqlExpComponent) vFunc.elementAt(0);
    SqlExpComponent v2 = (SqlExpComponent) vFunc.elementAt(1);

    Element call = null;

    String s1 = valueOf(v1);
    String s2 = valueOf(v2);
    // Generated xsl to do the operation
    try {
        // set_variable(CONTEXT, var, get_variable(CONTEXT, var) + value)
        StringBuffer sb = new StringBuffer(100);
        // Builds set_variable($_XDOCTX, name, get_variable($_XDOCTX, name) + amount), which is
        // emitted as an xsl:value-of so the update happens when the stylesheet runs.
        sb.append("xdoxslt:")
                .append("set_variable($"). append("_XDOCTX")
		.append(", ").append(s1)
		.append(", ").append("xdoxslt:")
                .append("get_variable($")
		.append("_XDOCTX")
		.append(", ").append(s1)
		.append(") + ").append(s2).append(")");

        call = appendValueOf(xsl, curElm, sb.toString());
        // The value-of element stays in the tree, and the element returned is the vnInto variable,
        // which holds the amount rather than the new total.
        call = appendVariable(xsl, curElm, vnInto, s2);

        return call;

    } catch (Exception e) {
      throw new ParseException(e.getMessage());
    }
  }

}

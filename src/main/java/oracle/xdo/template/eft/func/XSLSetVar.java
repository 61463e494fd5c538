/*
 * Handles a two-argument SetVar. It emits an xsl:value-of that calls
 * xdoxslt:set_variable($_XDOCTX, name, value) to store the value in the shared context, then binds
 * variableName directly to the value expression. Both elements are added to context in that order,
 * and create returns the variable element.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLSetVar extends XSLFunction
{

public XSLSetVar()
{
}

public Element create(XMLDocument opdoc, Element context, Vector text,
                                        String variableName) throws ParseException
{
    // Exactly two arguments are required; anything else raises ParseException.
    if(text.size() != 2)
        throw new ParseException("SetVar function only accept 2 parameters");

    SqlExpComponent    amount = (SqlExpComponent)text.elementAt(0);
    SqlExpComponent    value = (SqlExpComponent)text.elementAt(1);
    Element            target = null;

    String  amount_str = valueOf(amount);
    String  value_str = valueOf(value);
    try
    {
    	
    	StringBuffer buff = new StringBuffer(100);

        buff.append("xdoxslt:").append("set_variable($").append("_XDOCTX")
                                .append(", ")
                                .append(amount_str)
                                .append(", ")
                                .append(value_str)
                                .append(")");

        // The value-of element performs the store; its reference is overwritten on the next line,
        // so callers only receive the variable element.
        target = appendValueOf(opdoc, context, buff.toString());

    	target = appendVariable(opdoc, context, variableName, value_str);

        return target;
    }
    catch(Exception e)
    {
        // Appending failures are rethrown as ParseException with the original message.
        throw new ParseException(e.getMessage());
    }
}


}

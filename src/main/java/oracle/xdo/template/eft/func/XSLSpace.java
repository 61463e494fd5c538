/*
 * Emits an XSL variable whose expression calls xdoxslt:space on the single argument coerced to a
 * number. The Vector create checks for exactly one argument and forwards to the component create.
 * That create calls the validate hook, builds the text with makeExpression and appends it via
 * appendVariable.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLSpace extends XSLFunction
{

public XSLSpace()
{
    super();
}

public Element create(XMLDocument opdoc, Element context, Vector text, String variableName) throws ParseException
{
    if(text.size() != 1)
        throw new ParseException("SUM operation only accept 1 parameters");

    return create(opdoc, context, (SqlExpComponent)text.elementAt(0), variableName);
}

protected String makeExpression(SqlExpComponent text)
{
    StringBuffer    buff = new StringBuffer(30);
    // For rendered value N the result is xdoxslt:space(number(N)).
    buff.append("xdoxslt:").append("space(").append("number(").append(valueOf(text)).append("))");
    return buff.toString();
}

public Element create(XMLDocument opdoc, Element context,
                      SqlExpComponent text, String variableName) throws ParseException
{
    Element        target=null;
    validate(text);

    try
    {
        target = appendVariable(opdoc, context, variableName, makeExpression(text));
        return target;
    }
    catch(Exception e)
    {
        throw new ParseException(e.getMessage());
    }
}

/**
 * Accepts any component; create ignores its result.
 */
protected boolean validate(SqlExpComponent text) throws ParseException
{
    return true;
}

}

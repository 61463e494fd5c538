/*
 * Emits an xsl:value-of that reads the shared context variable named by variableName through
 * xdoxslt:get_variable. The argument contents are never read: any non-empty vector is enough, and
 * an empty one raises ParseException.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLStructuredConcatenation extends XSLFunction
{

public XSLStructuredConcatenation()
{
    super();
}

public Element create(XMLDocument opdoc, Element context, Vector text,
                                String variableName) throws ParseException
{
    if(text.size() == 0)
        throw new ParseException("Sequence number operation don't accept " + text.size() + " parameters");

    return XSLFunction.appendValueOf(opdoc, context, makeExpression(variableName));
}

public final static String makeExpression(String s)
{
    StringBuffer buff = new StringBuffer(100);
    // For name N the result is xdoxslt:get_variable($_XDOCTX, 'N'), with N quoted but not escaped.
    buff.append("xdoxslt:").append("get_variable($").append("_XDOCTX").append(", '").append(s).append("')");
    return buff.toString();
}


}

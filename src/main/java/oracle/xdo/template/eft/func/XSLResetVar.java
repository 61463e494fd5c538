/*
 * Builds an XSL variable whose select expression calls xdoxslt:set_variable on the shared $_XDOCTX
 * context, resetting a named value to a given amount. create checks the argument count and renders
 * each SqlExpComponent with valueOf. It wraps an optional second argument in xdoxslt:nOne and
 * hands the finished string to appendVariable under variableName.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLResetVar extends XSLFunction
{

    public XSLResetVar()
    {
    }

    public Element create(XMLDocument opdoc, Element context, Vector text, String variableName)
        throws ParseException
    {
        Element target = null;
        // Only one or two arguments are allowed; any other count, including an empty vector,
        // raises ParseException before any element is added.
        if(text.size() != 1 && text.size() != 2)
        {
            throw new ParseException("ResetVar function only accept 1 or 2 parameter.");
        } else
        {
            Object amount = text.elementAt(0);
            String amount_str = valueOf((SqlExpComponent)amount);
            // With one argument the third set_variable argument is the literal 0, so amount A
            // gives xdoxslt:set_variable($_XDOCTX, A, 0); adding N gives
            // xdoxslt:set_variable($_XDOCTX, A, xdoxslt:nOne(N)).
            String iteration = "0";
            if(text.size() == 2)
            {
                Object iterations = text.elementAt(1);
                String iterations_str = valueOf((SqlExpComponent)iterations);
                iteration = new String("xdoxslt:nOne(" + iterations_str + ")");
            }
            try
            {
                StringBuffer buff = new StringBuffer(100);
                buff.append("xdoxslt:").append("set_variable($").append("_XDOCTX").append(", ").append(amount_str).append(", ").append(iteration).append(")");
                target = appendVariable(opdoc, context, variableName, buff.toString());
                return target;
            }
            catch(Exception e)
            {
                // Failures while appending are rethrown as ParseException, keeping only the
                // message.
                throw new ParseException(e.getMessage());
            }
        }
    }
}

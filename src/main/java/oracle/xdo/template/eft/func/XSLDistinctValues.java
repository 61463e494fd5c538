/*
 * Translates a one-argument distinct-values call into an XSL variable whose select calls
 * xdoxslt:distinct_values. The vector form checks the argument count and hands the single
 * component to the component form. That form builds the expression text and appends the variable
 * to the context element. Any failure while appending is rethrown as a ParseException that carries
 * only the message.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/* ***********************************************************************
   class XSLDistinctValues

   template   distinct-values(expr)
   ***********************************************************************/

public class XSLDistinctValues extends XSLFunction
{
    public Element create( XMLDocument doc,
                           Element     context,
                           Vector      parameters,
                           String      name) throws ParseException
    {
        // Exactly one argument is accepted; any other count throws before anything is appended to
        // the document.
        if (parameters.size() != 1)
            throw new ParseException("count operation don't accept " +
                                       parameters.size() + " parameters");

        return create(doc,
                      context,
                      (SqlExpComponent)parameters.elementAt(0),
                      name);
    }

    protected String makeExpression(SqlExpComponent v1 )
    {
        StringBuffer sb = new StringBuffer(100);

        // Unlike the two-operand functions, valueOf is called here with false; an argument
        // rendering as A yields xdoxslt:distinct_values(A).
        sb.append("xdoxslt:").append("distinct_values").append("(").
          append(valueOf(v1, false)).append(")");

        return sb.toString();
    }

    public Element create( XMLDocument doc,
                           Element     context,
                           SqlExpComponent  param,
                           String      name )throws ParseException
    {
        Element call = null;

        try
        {
            // The returned element is the newly appended variable, not context.
            call = appendVariable(doc, context, name, makeExpression(param));
        }
        catch (Exception e)
        {
            throw new ParseException(e.getMessage());
        }

        return call;
    }
}

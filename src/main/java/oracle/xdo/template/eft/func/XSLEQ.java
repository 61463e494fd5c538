/*
 * Translates an equality comparison between two components into an XSL variable that holds an
 * XPath = test. The vector form requires two arguments and delegates to the two-component form.
 * That form runs the validate hook, builds the expression and appends the variable. Exceptions
 * from appending become a ParseException with the same message.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.template.rtf.XSLTFunctions;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/* ***********************************************************************
   class XSLEQ

   DESCRIPTION
   translate the equality comparison into XSL.
   ***********************************************************************/

public class XSLEQ extends XSLFunction
{
    public Element create( XMLDocument doc,
                           Element     context,
                           Vector      parameters,
                           String      name )throws ParseException
    {
        // Any count other than two is rejected before validation or appending.
        if (parameters.size() != 2)
            throw new ParseException("Simple operation don't accept " +
                                       parameters.size() + " parameters");

        return create(doc,
                      context,
                      (SqlExpComponent)parameters.elementAt(0),
                      (SqlExpComponent)parameters.elementAt(1),
                      name);
    }

    protected String makeExpression(SqlExpComponent v1,
                                    SqlExpComponent v2)
    {
        StringBuffer sb = new StringBuffer(100);
        // When exactly one side's rendered text is numeric according to is_numeric, the other side
        // is wrapped in number() so XPath compares numbers instead of strings. For example, col
        // and 5 give number(col)=5, while 5 and 7, or a and b, are compared as written.
        if(XSLTFunctions.is_numeric(valueOf(v2))&&
           !XSLTFunctions.is_numeric(valueOf(v1)))
           sb.append("number(").append(valueOf(v1)).append(")")
          .append("=").append(valueOf(v2));
        else if(!XSLTFunctions.is_numeric(valueOf(v2))&&
                XSLTFunctions.is_numeric(valueOf(v1)))
            sb.append(valueOf(v1))
              .append("=").append("number(").append(valueOf(v2)).append(")");
        else
            sb.append(valueOf(v1))
              .append("=").append(valueOf(v2));

        return sb.toString();
    }

    public Element create(  XMLDocument doc,
                            Element     context,
                            SqlExpComponent  v1,
                            SqlExpComponent  v2,
                            String      name )throws ParseException
    {
        Element call = null;

        // validate runs outside the try block, so a ParseException it throws propagates unchanged;
        // its boolean result is ignored.
        validate(v1,v2);
        try
        {
            call = appendVariable(doc, context, name, makeExpression(v1,v2));
        }catch ( Exception e )
        {
            throw new ParseException(e.getMessage());
        }

        return call;
    }

    //validation hook for subclasses to override
    protected boolean validate(SqlExpComponent  v1,
                               SqlExpComponent  v2 )throws ParseException
    {
        return true;
    }
}

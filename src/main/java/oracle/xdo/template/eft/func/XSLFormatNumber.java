/*
 * Produces an XSL variable for TO_CHAR on a number. The inherited mBigDecimalMode flag chooses
 * between XPath format-number and xdoxslt:format_bigdecimal_number. The variable element is
 * appended first, and its select attribute is set afterwards from the built expression. Any
 * failure becomes a ParseException with the same message.
 */
package oracle.xdo.template.eft.func;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/* ***********************************************************************
   class XSLFormatNumber


   template   format number function
   TO_CHAR(number)
   ***********************************************************************/

public class XSLFormatNumber extends XSLReplace
{
    //in big decimal mode the number is formatted as a big decimal
    public Element create(  XMLDocument doc,
                               Element     context,
                               SqlExpComponent  v1,
                               SqlExpComponent  v2,
                               SqlExpComponent  v3,
                               String      name)throws ParseException
    {
        Element call = null;

        try
        {
           // Called without an expression; the select attribute is set on the returned element
           // after the expression text is built.
           call = appendVariable(doc, context, name);

            StringBuffer sb = new StringBuffer(64);
            if (! mBigDecimalMode) {
                sb
                  .append("format-number(")
                  .append("string(")
                  .append( valueOf(v1))
                  .append("),")
                  .append("string(")
                  .append(valueOf(v2))
                  .append(")");

                // The third argument is left out when it renders as the literal ''; for example, v
                // and p give format-number(string(v),string(p)).
                if (!"''".equals(valueOf(v3)))
                  sb.append(",string(").append(valueOf(v3))
                  .append(")");

                sb.append(")");
            }
            else {
                // In big decimal mode only v1 and v2 are used, and v3 plays no part in the
                // expression.
                sb.append("xdoxslt:")
                  .append("format_bigdecimal_number(")
                  .append("string(")
                  .append( valueOf(v1))
                  .append("),")
                  .append("string(")
                  .append(valueOf(v2))
                  .append("))");
            };

            call.setAttribute("select", sb.toString());
        }
        catch (Exception e)
        {
            throw new ParseException(e.getMessage());
        }

        return call;
    }

}

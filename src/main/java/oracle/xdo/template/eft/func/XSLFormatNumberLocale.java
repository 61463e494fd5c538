/*
 * Produces an XSL variable for locale-aware TO_CHAR on a number using xdoxslt:xdo_format_number_l.
 * It appends the variable first and then sets its select attribute, rethrowing exceptions as
 * ParseException with the same message.
 */
package oracle.xdo.template.eft.func;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/* ***********************************************************************
   class XSLFormatNumberLocale

   template   format number function
   TO_CHAR(number)
   ***********************************************************************/

public class XSLFormatNumberLocale extends XSLReplace
{
    public Element create( XMLDocument doc,
                              Element     context,
                              SqlExpComponent  v1,
                              SqlExpComponent  v2,
                              SqlExpComponent  v3,
                              String      name)throws ParseException
    {
        Element call = null;

        try
        {
            call = appendVariable(doc, context, name);

            StringBuffer sb = new StringBuffer(64);
            sb
              .append("xdoxslt:")
              .append("xdo_format_number_l(")
              .append("string(")
              .append( valueOf(v1))
              .append("),");
            // Unlike the value, which is wrapped in string(), the format argument goes through
            // xdoxslt:sOne.
            sb.append("xdoxslt:").append("sOne(");

            sb.append(valueOf(v2))
              .append(")");

            // A third argument rendering as '' is omitted; for example, v, p and '' give
            // xdoxslt:xdo_format_number_l(string(v),xdoxslt:sOne(p)).
            if (!"''".equals(valueOf(v3)))
              sb.append(",string(").append(valueOf(v3))
              .append(")");

            sb.append(")");

            call.setAttribute("select", sb.toString());
        }
        catch (Exception e)
        {
            throw new ParseException(e.getMessage());
        }

        return call;
    }

}

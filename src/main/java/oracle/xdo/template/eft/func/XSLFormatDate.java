/*
 * Builds an XSL variable whose select formats a date through xdoxslt:ora_format_date, from a date,
 * a format and an optional third argument. The vector form accepts two or three parameters and
 * passes null for a missing third. The component form calls validate on the first two, builds the
 * expression and appends the variable, rethrowing append failures as ParseException. The main
 * method exercises both the two-argument and the three-argument forms.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/* ***********************************************************************
   class XSLFormatDate


   template   format_date function
   ***********************************************************************/

public class XSLFormatDate extends XSLAdd
{
    public Element create( XMLDocument doc,
                           Element     context,
                           Vector      parameters,
                           String      name ) throws ParseException
    {
        int size = parameters.size();
        // Only sizes 2 and 3 are accepted; with 2, the third component is null and the expression
        // leaves it out.
        if(size == 3)
            return create(doc, context,
                           (SqlExpComponent)parameters.elementAt(0),
                           (SqlExpComponent)parameters.elementAt(1),
                           (SqlExpComponent)parameters.elementAt(2),
                           name);

        else if(size == 2)
            return create(doc, context,
                           (SqlExpComponent)parameters.elementAt(0),
                           (SqlExpComponent)parameters.elementAt(1),
                           null,
                           name);

        else
            throw new ParseException("format_date operation don't " +
                                     "accept " + parameters.size() + " parameters");
    }

    public Element create( XMLDocument doc,
                           Element     context,
                           SqlExpComponent  v1,
                           SqlExpComponent  v2,
                           SqlExpComponent  v3,
                           String      name) throws ParseException
    {
        Element call = null;

        // Only v1 and v2 are passed to the validate hook; v3 is not checked here.
        validate(v1,v2);
        try
        {
            call = appendVariable(doc, context,
                                  name,
                                  makeExpression(v1,v2,v3));
        }
        catch (Exception e)
        {
            throw new ParseException(e.getMessage());
        }

        return call;
    }

    protected String makeExpression(SqlExpComponent v1,
                                    SqlExpComponent v2,
                                    SqlExpComponent v3)
    {
        StringBuffer sb = new StringBuffer(100);
        
        // The date goes through xdoxslt:sOne using valueOf(v1, false), while the format is wrapped
        // in string(). For example, d and f give xdoxslt:ora_format_date(xdoxslt:sOne(d),
        // string(f)); adding a third argument l changes the tail to , string(l)).
        sb.append("xdoxslt:").append("ora_format_date").
           append("(").append("xdoxslt:").append("sOne").append("(").
           append(valueOf(v1, false)).append("), string(").
          append(valueOf(v2)).append(")");
        if(v3 != null)
           sb.append(", string(").append(valueOf(v3)).append(")");
        sb.append(")");

        return sb.toString();
    }



    public static void  main(String[] args)throws Exception
    {
        XMLDocument doc = new XMLDocument();
        Element     e = XSLFunction.createXSLElement(doc, "stylesheet");
        XSLFormatDate xslss =    new XSLFormatDate();
        SqlExpComponent v1 = new SqlExpComponent("v1", 6000);
        SqlExpComponent v2 = new SqlExpComponent("123", 23);
        Vector v = new Vector(3);
        v.addElement(v1);
        v.addElement(v2);

        xslss.create(doc, e, v, "result");
        // Adding v2 again makes three parameters, so this call takes the three-argument path with
        // v2 as the third argument. Both variables are named result.
        v.addElement(v2);
        xslss.create(doc, e,v, "result");
        RTFProperty.forceOutput(e);
    }
}

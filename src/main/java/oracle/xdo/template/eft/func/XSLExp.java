/*
 * Renders the ^ operator as a call to xdoxslt:pow with both operands converted to numbers. XSLAdd
 * supplies argument handling and variable creation, and validate is overridden to accept any pair
 * of operands. The main method builds one variable from a named component and a literal, then
 * prints the stylesheet element.
 */
package oracle.xdo.template.eft.func;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/* ***********************************************************************
   class XSLExp


   template   "^"
   ***********************************************************************/

public class XSLExp extends XSLAdd
{
    protected String makeExpression(SqlExpComponent v1,
                                    SqlExpComponent v2)
    {
        StringBuffer sb = new StringBuffer(30);

        // Operands A and B give xdoxslt:pow(number(A),number(B)), keeping argument order.
        sb.append("xdoxslt:").append("pow").append("(number(").
          append(valueOf(v1)).append("),number(").
          append(valueOf(v2)).append("))");

        return sb.toString();
    }
    
    /**
     * Accepts every pair of operands without throwing.
     */
    protected boolean validate(SqlExpComponent  v1,
                               SqlExpComponent  v2 )throws ParseException
      {
          return true;
      }

    public static void  main(String[] args)throws Exception
    {
        XMLDocument doc = new XMLDocument();
        Element     e = XSLFunction.createXSLElement(doc, "stylesheet");
        XSLExp xslss =    new XSLExp();
        SqlExpComponent v1 = new SqlExpComponent("v1", 6000);
        SqlExpComponent v2 = new SqlExpComponent("5", 23);
        xslss.create(doc, e, v1, v2, "result");
        RTFProperty.output(e);
    }
}

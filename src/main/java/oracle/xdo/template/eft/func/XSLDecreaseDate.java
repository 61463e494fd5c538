/*
 * Turns a two-operand decrease_date call into an XSL variable whose select expression calls the
 * xdoxslt decrease_date extension function; XSLAdd supplies everything except the expression text.
 * The main method builds a stylesheet element, passes a quoted date literal and a number through
 * an XSLToDate instance twice, and prints the element.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.apps.fnd.common.VersionInfo;
import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/* ***********************************************************************
   class XSLDecreaseDate

   template   decrease_date function
   ***********************************************************************/

public class XSLDecreaseDate extends XSLAdd
{
    /**
     * Version header of this file.
     */
    public static final String RCS_ID =
        "$Header: xdo/src/oracle/xdo/template/eft/func/XSLDecreaseDate.java /main/1 2009/11/10 16:28:54 devuser Exp $";

    /**
     * Records the version header of this class with VersionInfo.
     */
    public static final boolean RCS_ID_RECORDED =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template.eft.func");

    /**
     * For operands rendering as A and B this returns xdoxslt:decrease_date(A,B), keeping argument
     * order and taking each operand's text from valueOf as is.
     */
    protected String makeExpression(SqlExpComponent v1,
                                    SqlExpComponent v2)
    {
        StringBuffer sb = new StringBuffer(100);

        sb.append("xdoxslt:").append("decrease_date").append("(").
          append(valueOf(v1)).append(",").
          append(valueOf(v2)).append(")");

        return sb.toString();
    }

    public static void main(String[] args) throws Exception
    {
        XMLDocument doc = new XMLDocument();
        Element     e = XSLFunction.createXSLElement(doc, "stylesheet");
        XSLToDate xslss =    new XSLToDate();
        SqlExpComponent c1 = new SqlExpComponent("'2009-10-30", 34);
        SqlExpComponent c2 = new SqlExpComponent("2", 6000);

        Vector          params = new Vector(3);
        params.addElement(c1);
        params.addElement(c2);

        // The same parameter vector feeds two variables, result1 and result2, added to the same
        // stylesheet element.
        xslss.create(doc, e, params, "result1");
        xslss.create(doc,e,params, "result2");
        RTFProperty.forceOutput(e);
    }
}

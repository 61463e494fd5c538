/*
 * Builds the XPath call xdoxslt:increase_date(first, second) from two components as a subclass of
 * XSLAdd, and is registered under the INCREASE_DATE key.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.apps.fnd.common.VersionInfo;
import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLIncreaseDate extends XSLAdd{
    public static final String RCS_ID =      "$Header: xdo/src/oracle/xdo/template/eft/func/XSLIncreaseDate.java /main/1 2009/11/10 16:28:54 devuser Exp $";
    public static final boolean RCS_ID_RECORDED =
    VersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template.eft.func");
    protected String makeExpression(SqlExpComponent v1,
                                   SqlExpComponent v2) {
        // For a type-6000 component d and a plain component 2 this gives
        // "xdoxslt:increase_date($d,2)"; both arguments go through valueOf, so column components
        // are normalized.
        StringBuffer sb = new StringBuffer(100);
        sb.append("xdoxslt:").append("increase_date").append("(").append(valueOf(v1)).append(",").append(valueOf(v2)).append(")");           
        return sb.toString();
    }
    
    public static void main(String[] args) throws Exception {
        // Manual driver that builds a stylesheet element, runs create twice with the same two
        // components under different variable names, and prints the element.
        XMLDocument doc = new XMLDocument();
        Element e = createXSLElement(doc, "stylesheet");
        XSLToDate xslss = new XSLToDate();
        SqlExpComponent c1 = new SqlExpComponent("'2009-10-30", 34);
        SqlExpComponent c2 = new SqlExpComponent("2", 6000);
        Vector params = new Vector(3);
        params.addElement(c1);
        params.addElement(c2);
        xslss.create(doc, e, params, "result1");
        xslss.create(doc, e, params, "result2");
        
        RTFProperty.forceOutput(e);
    }    
}

/*
 * Supplies the to_date expression used by the inherited create logic. A null timezone yields
 * xdoxslt:ora_format_date over the value and format, otherwise xdoxslt:ora_format_date_tz over
 * value, format and timezone. main builds a stylesheet element, creates one variable from two
 * arguments and one from three, and prints the result.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/** 
 * to_date: formats a date value, optionally with a time zone
 */
public class XSLToDate extends XSLSubStr
{
  public XSLToDate()
  {
  }

  protected String makeExpression(SqlExpComponent value, SqlExpComponent format, SqlExpComponent timezone)
  {
    StringBuffer sb = new StringBuffer(100);
    if (timezone == null)
    {
      // Without a timezone the value is wrapped in xdoxslt:sOne and rendered with valueOf(value,
      // false), while the format uses the plain valueOf.
      sb.append("xdoxslt:").
         append("ora_format_date(").
         append("xdoxslt:sOne(").append(valueOf(value, false)).append("),").
         append(valueOf(format)).append(")");
    }
    else
    {
      // With a timezone the flags swap: the value uses plain valueOf and the format uses
      // valueOf(format, false).
      sb.append("xdoxslt:").
         append("ora_format_date_tz(").
         append(valueOf(value)).append(",").
         append(valueOf(format, false)).append(",").
         append(valueOf(timezone)).append(")");
    }

    return sb.toString();
  }

  public static void main(String[] argv) throws Exception 
  {
    XMLDocument doc = new XMLDocument();
    Element e = XSLFunction.createXSLElement(doc, "stylesheet");
    XSLToDate xslss = new XSLToDate();
    SqlExpComponent c1 = new SqlExpComponent("'123'", 34);
    SqlExpComponent c2 = new SqlExpComponent("v2", 6000);
    SqlExpComponent c3 = new SqlExpComponent("v3", 6000);
    Vector params = new Vector(3);
    params.addElement(c1);
    params.addElement(c2);
    // The vector is reused, so the second call sees the same two components plus c3.
    xslss.create(doc, e, params, "result1");
    params.addElement(c3);
    xslss.create(doc, e, params, "result2");
    RTFProperty.forceOutput(e);
  }
}

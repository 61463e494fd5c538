/*
 * Turns a ROUND call into an XSL variable whose expression is xdoxslt:round over one or two
 * rendered arguments. The Vector-based create checks the count and forwards to the component
 * overload, passing null for a missing second argument. That overload calls the validate hook,
 * builds the string and appends it with appendVariable. main runs this path once and prints the
 * resulting stylesheet element.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLRound extends XSLFunction
{

public XSLRound()
{
    super();
}

public Element create(XMLDocument opdoc, Element context, Vector text,
                                String variableName) throws ParseException
{
  // Counts outside 1..2 raise ParseException; with a single argument the null second component
  // selects the one-argument form.
  if (text.size() >= 1 && text.size() <= 2)
    return  create(opdoc, context, (SqlExpComponent)text.elementAt(0),

               (SqlExpComponent)(text.size() < 2 ? null : text.elementAt(1)),
               variableName);
  else
    throw new ParseException("Round needs 1 or 2 parameters");
}

public Element create(XMLDocument opdoc, Element context, SqlExpComponent text,
                                SqlExpComponent text1, String variableName)
                                throws ParseException
{
    Element            target = null;
    StringBuffer       buff = null;

    validate(text, text1);

    try
    {
        buff = new StringBuffer(100);
        buff.append("xdoxslt:round(" + valueOf(text));

        // For rendered values X and D the text is xdoxslt:round(X, D); with text1 null it is
        // xdoxslt:round(X).
        if (text1 != null)
          buff.append(", " + valueOf(text1) + ")");
        else buff.append(")");

        target = appendVariable(opdoc, context, variableName, buff.toString());

        return target;
    }
    catch(Exception e)
    {
        throw new ParseException(e.getMessage());
    }
}

/**
 * Hook called before the expression is built; it accepts every pair, and create ignores its return
 * value.
 */
protected boolean validate(SqlExpComponent text, SqlExpComponent text1) throws
                            ParseException
{
    return true;
}

/* test entry */
public static void main(String[] args) throws Exception
{
    XMLDocument       opdoc = new XMLDocument();
    Element           e = XSLFunction.createXSLElement(opdoc, "stylesheet");
    XSLRound          xslss = new XSLRound();

    SqlExpComponent   v1 = new SqlExpComponent("10.12456723", 23);
    SqlExpComponent   v2 = new SqlExpComponent("2", 23);
    Vector            list = new Vector(10);

    list.addElement(v1);
    list.addElement(v2);

    // Appends a variable named v2 under the stylesheet element e; forceOutput then writes e so the
    // generated markup can be inspected.
    xslss.create(opdoc, e, list, "v2");

    RTFProperty.forceOutput(e);
}

}

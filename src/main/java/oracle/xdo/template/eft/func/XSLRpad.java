/*
 * Emits an XSL variable that pads a value through xdoxslt:rpad, coercing the three arguments to
 * string, number and string. The Vector overload accepts two or three arguments, appends a
 * blank-space literal as the pad when only two are given, and forwards to the component overload.
 * That overload runs validate, builds the text with makeExpression and appends it via
 * appendVariable. makeExpression is a protected step that a subclass can override while keeping
 * the argument handling.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLRpad extends XSLFunction
{

public XSLRpad()
{
    super();
}

public Element create(XMLDocument      opdoc,
                      Element          context,
                      Vector           text,
                      String           variableName)
                      throws ParseException
{
    int numberOfParams = text.size();
    // Any other count raises ParseException before the caller's vector is modified.
    if(numberOfParams != 2 && numberOfParams != 3)
    {
        throw new ParseException("RPAD/LPAD don't accept " +
                                 text.size() +
                                 " parameters");
    }

    // The default is added to the caller's own vector, so afterwards it holds three elements; the
    // forwarding call below relies on index 2 existing.
    if (numberOfParams == 2) {
        /*set the third parameter as default blank space.*/
        text.addElement(new SqlExpComponent("' '", 34));
    }
    return create(opdoc,context,(SqlExpComponent)text.elementAt(0), (SqlExpComponent)text.elementAt(1), (SqlExpComponent)text.elementAt(2), variableName);
}

protected String makeExpression(SqlExpComponent text, SqlExpComponent text1, SqlExpComponent text2)
{
    // For rendered values S, N and P the result is xdoxslt:rpad(string(S),number(N),string(P));
    // the buffer size is only an initial capacity and grows as needed.
    StringBuffer buff = new StringBuffer(30);
    buff.append("xdoxslt:").append("rpad(")
        .append("string(").append(valueOf(text)).append("),")
        .append("number(").append(valueOf(text1)).append("),")
        .append("string(").append(valueOf(text2)).append("))");

    return buff.toString();
}

public Element create(XMLDocument      opdoc,
                      Element          context,
                      SqlExpComponent  text,
                      SqlExpComponent  text1,
                      SqlExpComponent  text2,
                      String           variableName)
                      throws ParseException
{
    Element            target = null;

    validate(text, text1, text2);

    try
    {
        target = appendVariable(opdoc, context, variableName, makeExpression(text, text1,text2));
        return target;
    }
    catch(Exception e)
    {
        // Exceptions from appending are rethrown as ParseException with the same message.
        throw new ParseException(e.getMessage());
    }
}

/**
 * Static hook that accepts any three components; create ignores its result.
 */
public static boolean validate(SqlExpComponent text, SqlExpComponent text1,
			SqlExpComponent text2)
                         throws ParseException
{
    return true;
}

}

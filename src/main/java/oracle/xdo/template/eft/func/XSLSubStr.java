/*
 * Translates a substr call into an XSL variable built on XPath substring, coercing the source to a
 * string and the start and optional length to numbers. The Vector create accepts two or three
 * arguments and forwards to the component create, passing null for a missing length. That overload
 * calls validate, builds the text with makeExpression and appends it via appendVariable. main
 * exercises both the three-argument and two-argument forms under one stylesheet element.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.template.rtf.RTFProperty;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLSubStr extends XSLFunction
{
/**
 *
 *  The format of the substr function is substr(string expression, start, length)
 *  String expression means the object string from where to extract the substring
 *  start means the start position to extract the substring
 *  length means the length of the extracted substring
 *
 */
public XSLSubStr()
{
    super();
}

public Element create(XMLDocument opdoc,
                      Element context,
                      Vector text,
                      String variableName) throws ParseException
{
    int numberOfParams = text.size();
    // Other counts raise ParseException naming the runtime class, so a subclass reports its own
    // name.
    if(numberOfParams != 2 && numberOfParams != 3)
        throw new ParseException("FUNCTION:<" + getClass().getName() + "> doesn't accept " +
                                 text.size() + " parameters");
    if(numberOfParams == 2){
            return create(opdoc,context,(SqlExpComponent)text.elementAt(0),
                   (SqlExpComponent)text.elementAt(1), null, variableName);
    } else {
        return create(opdoc,context,(SqlExpComponent)text.elementAt(0),
                (SqlExpComponent)text.elementAt(1), (SqlExpComponent)text.elementAt(2), variableName);
    }
}

protected String makeExpression(SqlExpComponent text, SqlExpComponent text1, SqlExpComponent text2)
{
    StringBuffer buff = new StringBuffer(100);
    buff.append("substring(")
        .append("string(").append(valueOf(text)).append("), ")
        .append("number(").append(valueOf(text1)).append(")");

    // A null text2 gives the two-argument XPath form: rendered values S, 10 and 12 produce
    // substring(string(S), number(10), number(12)), and without the third substring(string(S),
    // number(10)). XPath substring counts from position 1 and rounds its number arguments.
    if(text2 != null)
        buff.append(", number(").append(valueOf(text2)).append(")");

    buff.append(")");

    return buff.toString();
}

public Element create(XMLDocument opdoc,
                      Element context,
                      SqlExpComponent v1,
                      SqlExpComponent v2,
                      SqlExpComponent v3,
                      String variableName) throws ParseException
{
    Element            target = null;

    validate(v1, v2, v3);

    try
    {
        target = appendVariable(opdoc, context, variableName, makeExpression(v1, v2, v3));
        return target;
    }
    catch(Exception e)
    {
        // Appending failures become ParseException with the original message.
        throw new ParseException(e.getMessage());
    }
}

/**
 * Static hook accepting any combination, including a null length; create ignores its result.
 */
public static boolean validate(SqlExpComponent v1, SqlExpComponent v2, SqlExpComponent v3)
                           throws ParseException
{
    return true;
}

/* test entry */
public static void main(String args[]) throws Exception
{
   XMLDocument opdoc = new XMLDocument();
    Element            e = XSLFunction.createXSLElement(opdoc, "stylesheet");
    XSLSubStr           xslss = new XSLSubStr();
    SqlExpComponent   v1 = new SqlExpComponent("vv1", 6000);
    SqlExpComponent   v2 = new SqlExpComponent("10", 23);
    SqlExpComponent   v3 = new SqlExpComponent("12", 34);

    // Appends variables result1 and result2 to the same element, and forceOutput then writes that
    // element.
    xslss.create(opdoc, e, v1, v2, v3, "result1");
    xslss.create(opdoc, e, v1, v2, null, "result2");

    RTFProperty.forceOutput(e);
}

}

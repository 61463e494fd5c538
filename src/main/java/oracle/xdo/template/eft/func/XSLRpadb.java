/*
 * Emits an XSL variable whose expression calls xdoxslt:rpadb with value, length, pad string and
 * character set. The Vector overload accepts two to four arguments and fills missing trailing ones
 * with defaults, a blank pad and utf-8, by appending to the caller's vector. It then forwards to
 * the four-component create, which runs validate, builds the text with makeExpression and appends
 * it via appendVariable. The static fields record the class version through VersionInfo when the
 * class is initialised.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.apps.fnd.common.VersionInfo;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLRpadb extends XSLFunction
{

public static final String RCS_ID = "$Header: xdo/src/oracle/xdo/template/eft/func/XSLRpadb.java /main/1 2009/11/10 16:28:54 devuser Exp $";
/**
 * Evaluated during class initialisation, so the version is recorded as soon as the class loads;
 * the boolean keeps the call's result.
 */
public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion("$Header: xdo/src/oracle/xdo/template/eft/func/XSLRpadb.java /main/1 2009/11/10 16:28:54 devuser Exp $",
        "oracle.xdo.template.eft.func");

public XSLRpadb()
{
    super();
}

public Element create(XMLDocument opdoc,
                      Element context,
                      Vector text,
                      String variableName) throws ParseException
{
    int numberOfParams = text.size();
    // Counts other than 2, 3 or 4 raise ParseException.
    if(numberOfParams != 2 && numberOfParams != 3 && numberOfParams != 4)
        throw new ParseException("RPADB/LPADB don't accept " +
                                 text.size() + " parameters");

    /*set the default values */
    if (numberOfParams == 2) {
        // With two arguments both defaults are added in order, pad first and charset second, so
        // indices 2 and 3 line up with text2 and text3 in makeExpression.
        text.addElement(new SqlExpComponent("' '", 34));
        text.addElement(new SqlExpComponent("utf-8", 34));
    }else if (numberOfParams == 3){
        // With three arguments only the charset is missing; the caller's own pad at index 2 is
        // kept.
        text.addElement(new SqlExpComponent("utf-8", 34));
    }

    return create(opdoc,context,(SqlExpComponent)text.elementAt(0), (SqlExpComponent)text.elementAt(1), 
                  (SqlExpComponent)text.elementAt(2),(SqlExpComponent)text.elementAt(3), variableName);
}


protected String makeExpression(SqlExpComponent text, SqlExpComponent text1, SqlExpComponent text2, SqlExpComponent text3)
{
    // Only the charset goes through UtilFunction.wrapValue before being embedded; the other three
    // arguments are used exactly as valueOf returns them.
    String charset = UtilFunction.wrapValue(valueOf(text3));
    StringBuffer buff = new StringBuffer(30);
    // For rendered values S, N and P and wrapped charset C the result is
    // xdoxslt:rpadb(string(S),number(N),string(P),string(C)).
    buff.append("xdoxslt:").append("rpadb(")
        .append("string(").append(valueOf(text)).append("),")
        .append("number(").append(valueOf(text1)).append("),")
        .append("string(").append(valueOf(text2)).append("),")
        .append("string(").append(charset).append("))");
    
    return buff.toString();
}

public Element create(XMLDocument      opdoc,
                      Element          context,
                      SqlExpComponent  text,
                      SqlExpComponent  text1,
                      SqlExpComponent  text2,
                      SqlExpComponent  text3,
                      String           variableName)
                      throws ParseException
{
    Element            target = null;

    validate(text, text1, text2,text3);

    try
    {
        target = appendVariable(opdoc, context, variableName, makeExpression(text, text1,text2,text3));
        return target;
    }
    catch(Exception e)
    {
        throw new ParseException(e.getMessage());
    }
}

/**
 * Static hook accepting any four components; create ignores its result.
 */
public static boolean validate(SqlExpComponent text, SqlExpComponent text1,
        SqlExpComponent text2, SqlExpComponent text3)
        throws ParseException
{
    return true;
}

}

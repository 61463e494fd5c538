/*
 * Emits an XSL variable holding the current date. With no argument it calls
 * xdoxslt:sysdate_as_xsdformat(); with one argument it calls xdoxslt:sysdate with that argument's
 * rendered value. The Vector create selects the branch by count, and the four-argument create
 * builds the text and appends it with appendVariable.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLSysdate extends XSLFunction
{

public XSLSysdate()
{
    super();
}

public Element create(XMLDocument opdoc, Element context, Vector text,
                                        String variableName) throws ParseException
{
    // An empty vector passes null, which selects the no-argument form; two or more arguments raise
    // ParseException.
    if ((text.size() == 0 ) || (text.size() == 1)) {
        if (text.size() == 0 ) {
            return create(opdoc, context, variableName, null);
        }   else  {
            return create(opdoc, context, variableName, (SqlExpComponent)text.elementAt(0));
        }
    } else {
        throw new ParseException("sysdate operation don't accept any parameters");
    }
}

public Element create(XMLDocument opdoc, Element context, String variableName, SqlExpComponent v)
  throws ParseException
{
    Element    target = null;

    try
    {
        StringBuffer buff = new StringBuffer(30);
        if (v == null){
            buff.append("xdoxslt:").append("sysdate_as_xsdformat()");
        }else {
            buff.append("xdoxslt:").append("sysdate(");
            buff.append(valueOf(v));
            buff.append(")");
        }
        target = appendVariable(opdoc, context, variableName, buff.toString());
        return target;
    }
    catch(Exception e)
    {
        // Appending failures become ParseException with the original message.
        throw new ParseException(e.getMessage());
    }
}

/**
 * Accepts any component; neither create calls it.
 */
protected boolean validate(SqlExpComponent v1)
throws ParseException
{
	return true;
}

}

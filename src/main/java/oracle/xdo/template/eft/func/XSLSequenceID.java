/*
 * Produces an XSL variable holding a sequence identifier. With no argument it calls
 * xdoxslt:sequence_ID on the shared $_XDOCTX context; with one argument it calls
 * xdoxslt:sequence_ID_OF on that argument's rendered value. The Vector overload selects the branch
 * by count, and the four-argument create builds the text and appends it with appendVariable.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLSequenceID extends XSLFunction
{

public XSLSequenceID()
{
    super();
}

public Element create(XMLDocument opdoc, Element context, Vector text,
                            String variableName) throws ParseException
{
    // Zero arguments pass null, which selects the context-based form; two or more arguments raise
    // ParseException.
    if ((text.size() == 0 ) || (text.size() == 1)) {
        if (text.size() == 0 ) {
            return create(opdoc, context, variableName, null);
        }   else  {
            return create(opdoc, context, variableName, (SqlExpComponent)text.elementAt(0));
        }
    } else {
        throw new ParseException("sequence_ID operation don't accept any parameters");
    }
}

public Element create(XMLDocument opdoc, Element context,  String variableName,
            SqlExpComponent v)
  throws ParseException
{
    try
    {
        StringBuffer buff = new StringBuffer(30);
        if (v == null){
            buff.append("xdoxslt:").append("sequence_ID($").append("_XDOCTX").append(")");
        }else {
            buff.append("xdoxslt:").append("sequence_ID_OF(").append(valueOf(v));
            buff.append(")");
        }
        return appendVariable(opdoc, context, variableName, buff.toString());
    }
    catch(Exception e)
    {
        // Appending failures become ParseException carrying the original message.
        throw new ParseException(e.getMessage());
    }
}

/**
 * Hook that accepts any component; neither create calls it.
 */
protected boolean validate(SqlExpComponent v1)
throws ParseException
{
	return true;
}

}

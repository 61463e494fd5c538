/*
 * Turns a SUM call into XSL in one of two modes chosen by the inherited isAggregateMode. Plain
 * mode binds variableName to an XPath sum over the argument. Aggregate mode gets a global-variable
 * name from createAggregateCall with initial value "0". It emits an xsl:value-of that stores that
 * variable's current value plus the argument, so each evaluation adds one value to a running
 * total. mBigDecimalMode chooses between XPath number addition and xdoxslt:add.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xdo.template.eft.def.EFTDefinition;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public class XSLSum extends XSLAggregateFunction
{

public XSLSum()
{
    super();
}

public Element create(XMLDocument opdoc, Element context, Vector text, String variableName) throws ParseException
{
    // Exactly one argument is required in either mode, and this is checked before the mode is
    // chosen.
    if(text.size() != 1)
        throw new ParseException("SUM operation only accept 1 parameters");
    if(isAggregateMode()) 
    {
        return createAggregate(opdoc, context, (SqlExpComponent)text.elementAt(0), variableName);
    } else {
        return create(opdoc, context, (SqlExpComponent)text.elementAt(0), variableName);
    }
}

protected String makeExpression(SqlExpComponent text)
{
    StringBuffer    buff = new StringBuffer(100);
    buff.append("sum(").append(valueOf(text)).append(")");
    return buff.toString();
}

public Element create(XMLDocument opdoc, Element context,
                      SqlExpComponent text, String variableName) throws ParseException
{
    Element        target=null;
    validate(text);

    try
    {
        target = appendVariable(opdoc, context, variableName, makeExpression(text));
        return target;
    }
    catch(Exception e)
    {
        throw new ParseException(e.getMessage());
    }
}

public Element createAggregate(XMLDocument opdoc, Element context, SqlExpComponent text, String variableName) throws ParseException
{
    // createAggregateCall receives "0" as the starting value; tv is the name passed to the
    // EFTDefinition get and set helpers.
    String          tv = createAggregateCall(opdoc, context, variableName, "0");
    String          gets = EFTDefinition.getGVString(tv);
    StringBuffer    buff = new StringBuffer(100);
    Element         target = null;
    
    // add the current value to the running total held in the global variable
    if (!mBigDecimalMode)
    {
       // Number addition uses XPath doubles, so a stored total of 1.5 and a value of 2 give 3.5;
       // in big-decimal mode the same sum goes through xdoxslt:add.
       buff.append("number(").append(gets).append(") + number(").append(valueOf(text)).append(")");
    } else {
       buff.append("xdoxslt:add(").append(gets).append(", ").append(valueOf(text)).append(")");
    }
    // The set expression is wrapped in a value-of so that it runs when the template executes; the
    // returned element is that value-of, not a variable.
    target = appendValueOf(opdoc, context, EFTDefinition.getSVString(tv, buff.toString())); 
    
    return target;
}

/**
 * Returns false for any component; create calls it but ignores the result.
 */
protected boolean validate(SqlExpComponent text) throws ParseException
{
    return false;
}

}

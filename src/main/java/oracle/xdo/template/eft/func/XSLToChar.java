/*
 * Turns a parsed to_char-style call into an XSL variable element whose select expression is built
 * from one or two argument components. create(Vector) checks the count and dispatches on it. One
 * argument goes through the single-argument create and makeExpression(value), which subclasses
 * override to emit other functions. Two arguments go through create0 and the xdoxslt:to_char
 * formatting call.
 */
package oracle.xdo.template.eft.func;

import java.util.Vector;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

/** 
 * to_char, to_number ...
 * 1 or 2 parameters
 */
public class XSLToChar extends XSLFunction
{
  public XSLToChar()
  {
  }

  public Element create(XMLDocument doc, Element parent, Vector params, String name) throws ParseException
  {
    // Any count other than 1 or 2, including an empty vector, is rejected before any element is
    // cast.
    if (params.size() != 2 && params.size() != 1)
    {
      throw new ParseException("to_char/to_number operation don't accept " + params.size() + " parameters");
    }

    if (params.size() == 2)
    {
      return create0(doc, parent, (SqlExpComponent)params.elementAt(0), (SqlExpComponent)params.elementAt(1), name);
    }
    else
    {
      return create(doc, parent, (SqlExpComponent)params.elementAt(0), name);
    }

  }

  protected String makeExpression(SqlExpComponent value)
  {
    StringBuffer sb = new StringBuffer(100);
    // Yields string(v), where v is whatever valueOf renders for the component.
    sb.append("string(").append(valueOf(value)).append(")");
    return sb.toString(); 
  }

  protected String makeExpression(SqlExpComponent value, SqlExpComponent format)
  {
    StringBuffer sb = new StringBuffer(100);
    // For value v and format f the result reads xdoxslt:to_char(string(v),string(f)).
    sb.append("xdoxslt:").
       append("to_char(").
       append("string(").append(valueOf(value)).append("),").
       append("string(").append(valueOf(format)).append("))");
    return sb.toString(); 
  }
  public Element create(XMLDocument doc, Element parent, SqlExpComponent value, String name) throws ParseException
  {
    Element call = null;
    validate(value);

    try
    {
      // this is not formatting, we just want to get the string of component
      call = appendVariable(doc, parent, name, makeExpression(value));
    }
    catch (Exception e)
    {
      // Only the message of the caught exception is carried into the ParseException.
      throw new ParseException(e.getMessage());
    }
    return call;
  }

  public Element create0(XMLDocument doc, Element parent, SqlExpComponent value, SqlExpComponent format, String name) throws ParseException
  {
    Element call = null;
    validate(value);
    try
    {
      // this is formatting
      call = appendVariable(doc, parent, name, makeExpression(value, format));
    }
    catch (Exception e)
    {
      throw new ParseException(e.getMessage());
    }
    return call;
  }

  /**
   * Hook called before the expression is built; create ignores its return value, so only a thrown
   * ParseException stops it.
   */
  protected boolean validate(SqlExpComponent value) throws ParseException
  {
    return true;
  }
}

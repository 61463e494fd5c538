/*
 * Turns SAX1 document events into XML text on a PrintWriter, starting with a UTF-8 declaration and
 * closing the writer at the end of the document. Element tags are written as received, but for
 * element names in a static table only the listed attributes are kept. Attribute values and
 * character data pass through a shared escaping buffer, while ignorable whitespace and processing
 * instructions are written unchanged.
 */
package oracle.xdo.common.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;

import oracle.xdo.common.log.Logger;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Print SAX events as XML document.
 */
public class SAXPrintHandler
       implements DocumentHandler
{
  protected PrintWriter   _out = null;
  /**
   * Reused by every encode call and cleared first, so a single handler instance should not be
   * driven from more than one thread at a time.
   */
  protected StringBuffer _buffer = new StringBuffer(16384);

  /**
   * Built once when the class loads; keys are qualified names compared literally, so a stylesheet
   * that binds XSLT to a prefix other than "xsl" bypasses the filtering.
   */
  private static HashMap<String, HashMap<String, String>>  sValidElmAttr = buildValidElmAttr();

  private static void insertValidElmAttr(HashMap<String, HashMap<String, String>> obj, String elmName, String[] validAttrs)
  {
    HashMap<String, String> attrs = new HashMap<String, String>();

    for (String attr : validAttrs)
    {
      attrs.put(attr, attr);
    }

    obj.put(elmName, attrs);
  }

  private static HashMap<String, HashMap<String, String>> buildValidElmAttr()
  {
    HashMap<String, HashMap<String, String>> obj = new HashMap<String, HashMap<String, String>>();

    // The "n/a" entry matches no real attribute, so every attribute on xsl:choose and
    // xsl:otherwise is dropped.
    insertValidElmAttr(obj, "xsl:choose", new String[] { "n/a" });
    insertValidElmAttr(obj, "xsl:when",   new String[] { "test" });
    insertValidElmAttr(obj, "xsl:otherwise", new String[] { "n/a" });
    insertValidElmAttr(obj, "xsl:for-each",  new String[] { "select" });
    insertValidElmAttr(obj, "xsl:apply-templates", new String[] { "select", "mode" });
    insertValidElmAttr(obj, "xsl:attribute", new String[] { "name", "namespace" });
    insertValidElmAttr(obj, "xsl:call-template", new String[] { "name" });
    insertValidElmAttr(obj, "xsl:template", new String[] { "name", "match", "mode", "priority" });
    insertValidElmAttr(obj, "xsl:value-of", new String[] { "select", "disable-output-escaping" });
    insertValidElmAttr(obj, "xsl:for-each-group", new String[]{"select", "group-by", "group-adjacent", "group-starting-with", "group-ending-with", "collation"});

    // Variable element
    insertValidElmAttr(obj, "xsl:variable", new String[] {"name", "select", "as"});
    // Parameters passed to templates
    insertValidElmAttr(obj, "xsl:with-param", new String[] {"name", "select"});

    return obj;
  }
  /**
   * Constructs a printer with the specified output stream.
   */
  public  SAXPrintHandler(OutputStream os)
    throws IOException
  {
    // The writer encodes as UTF-8 to match the encoding named in the declaration that
    // startDocument prints.
    _out = new PrintWriter(new OutputStreamWriter(os, "utf-8"));
  }

  /**
   * Constructs a printer with the specified output writer.
   */
  public SAXPrintHandler(Writer out)
  {
    if (out instanceof PrintWriter) {
      _out = (PrintWriter)out;
    } else {
      _out = new PrintWriter(out);
    }
  }



  //
  // DocumentHandler methods
  //

  /**
   * Set the document locator.
   */
  public void setDocumentLocator(Locator locator)
  {
    // do nothing
  }

  /**
   * Beginning of the document.
   */
  public void startDocument()
    throws SAXException
  {
    _out.println("<?xml version='1.0' encoding='utf-8'?>");
  }

  /**
   * End of the document.
   */
  public void endDocument()
    throws SAXException
  {
    _out.flush();
    // Closing also closes the wrapped stream or writer, so no more events can be printed after
    // this.
    _out.close();
  }

  /**
   * Start an element.
   */
  public void startElement(String elementName, AttributeList attributes)
    throws SAXException
  {
    _out.print('<');
    _out.print(elementName);

    // Null means the element has no entry in the table, and then all of its attributes are
    // printed.
    HashMap  validAttr = sValidElmAttr.get(elementName);

    // print only the attributes known for this element
    final int attrCount = attributes.getLength();
    if (attrCount > 0) {
      for (int i = 0; i < attrCount; i++) {
        String  attrName = attributes.getName(i);

        // A listed element drops any attribute it does not list; only xsl: or unprefixed ones are
        // logged. For xsl:when with test and foo, test is printed and foo is logged and skipped.
        if (validAttr != null && validAttr.get(attrName) == null) {
          if (attrName.startsWith("xsl:") || (attrName.indexOf(':') < 0)) {
            Logger.log(this, "Invalid '" + attrName + "' in element '" + elementName + "'.", Logger.EXCEPTION);
          }
        } else {
          _out.print(' ');
          _out.print(attrName);
          _out.print("=\"");
          // A length of -1 makes encode escape the whole value array.
          _out.print(encode(attributes.getValue(i).toCharArray(), 0, -1));
          _out.print('"');
        }
      }
    }

    _out.print('>');
  }

  /**
   * End an element.
   */
  public void endElement(String elementName)
    throws SAXException
  {
    _out.print("</");
    _out.print(elementName);
    _out.print('>');
  }

  /**
   * Characters.
   */
  public void characters(char[] chars, int start, int length)
    throws SAXException
  {
    _out.write(encode(chars, start, length));
  }

  /**
   * Ignorable whitespace.
   */
  public void ignorableWhitespace(char[] chars, int start, int length)
    throws SAXException
  {
    // Written without escaping, because whitespace contains none of the escaped characters.
    _out.write(chars, start, length);
  }

  /**
   * Processing instruction.
   */
  public void processingInstruction(String target, String data)
    throws SAXException
  {
    _out.print("<?");
    _out.print(target);
    // The space is written even when data is empty.
    _out.print(' ');
    _out.print(data);
    _out.print("?>");
  }

  // encodes at once
  // so save calling overhead
  private final String encode(char[] chars, int offset, int length)
  {
    // A negative length stands for the full array length, counted from the given offset.
    if (length<0) length=chars.length;
    if ((length==0) ||
        (offset >chars.length))
      return("");


    char c;
    // clear out the buffer
    _buffer.setLength(0);

    for (int index = offset; index < (offset + length); ++index)
    {
      c = chars[index];
      // Only '<', '&' and '"' are replaced, so "a<b&c" becomes "a&lt;b&amp;c"; every other
      // character is copied as it is.
      switch (c) {
      case '<': {
        _buffer.append("&lt;");
        break;
      }
      case '&': {
        _buffer.append("&amp;");
        break;
      }
      case '"': {
        _buffer.append("&quot;");
        break;
      }
      default:
        {
          _buffer.append(c);
        }
      }
    } // for

    // toString returns a new String, so clearing the buffer on the next call does not alter
    // earlier results.
    return _buffer.toString();
  } // encode(...)
}

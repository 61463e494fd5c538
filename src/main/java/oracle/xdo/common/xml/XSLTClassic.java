package oracle.xdo.common.xml;

import java.io.FilterInputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Properties;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLParseException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Helpers shared by the code that reads and rewrites stylesheets before they are run: loading a
 * stylesheet as a DOM, setting its top-level variables from the print properties, and the error
 * handler of XDOSAXParser.
 */
public class XSLTClassic
{
  private static final String NAMESPACE_XSL = "http://www.w3.org/1999/XSL/Transform";

  /**
   * Property prefix of the values given to stylesheet parameters and variables: "xslt.NAME" holds
   * an XPath expression, e.g. xslt._XDOLOCALE = 'en-US'.
   */
  public static final String XSLT_PROPERTY_PREFIX = "xslt.";

  /**
   * Parses a stylesheet, given as an InputStream or a Reader, keeping all whitespace (xsl:text
   * content). A stream that supports it is marked first, so that the caller can reset it and read
   * the stylesheet again; the parser does not close it.
   */
  public static XMLDocument loadXslAsXMLDocument(Object src, URL baseURL)
    throws XMLParseException, SAXException, IOException
  {
    DOMParser parser = new DOMParser();
    if (baseURL != null)
      parser.setBaseURL(baseURL);
    parser.setPreserveWhitespace(true);
    // Entity references are kept as references in the tree instead of being replaced by their
    // text.
    parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", Boolean.FALSE);
    if (src instanceof InputStream)
    {
      InputStream in = (InputStream) src;
      // The read limit is unbounded so that reset() still works after the parser has read the
      // whole stylesheet. A buffered stream may hold all of it in memory until then.
      if (in.markSupported())
        in.mark(Integer.MAX_VALUE);
      // The wrapper ignores close(), so the parser cannot close the caller's stream and the mark
      // set above stays usable.
      parser.parse(new FilterInputStream(in)
      {
        public void close()
        {
          // left open for the caller
        }
      });
    }
    else if (src instanceof Reader)
    {
      Reader in = (Reader) src;
      if (in.markSupported())
        in.mark(Integer.MAX_VALUE);
      parser.parse(new FilterReader(in)
      {
        public void close()
        {
          // left open for the caller
        }
      });
    }
    else
    {
      throw new IllegalArgumentException("Stylesheet source must be an InputStream or a Reader: " + src);
    }
    return parser.getDocument();
  }

  /**
   * Gives each top-level xsl:param and xsl:variable of the stylesheet the value configured for it
   * in the properties under "xslt." + its name: the value (an XPath expression) becomes its
   * select attribute and its content is removed. Other declarations stay as written.
   */
  public static void updateImportVars(Object caller, Document xsl, Properties props)
  {
    // A missing document, missing properties or a missing document element leave the stylesheet
    // unchanged.
    if (xsl == null || props == null || xsl.getDocumentElement() == null)
      return;
    // Only top-level declarations are looked at. Template params and the declarations of imported
    // or included stylesheets keep their values.
    for (Node n = xsl.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
    {
      // Matching is by namespace URI, so any prefix bound to the XSL namespace works, and a param
      // element of another namespace is ignored.
      if (n.getNodeType() != Node.ELEMENT_NODE || !NAMESPACE_XSL.equals(n.getNamespaceURI()))
        continue;
      String local = n.getLocalName();
      if (!"param".equals(local) && !"variable".equals(local))
        continue;
      Element decl = (Element) n;
      String value = props.getProperty(XSLT_PROPERTY_PREFIX + decl.getAttribute("name"));
      if (value == null)
        continue;
      // XSLT does not allow a select attribute together with content, so the content is removed
      // first. An existing select is overwritten.
      while (decl.getFirstChild() != null)
        decl.removeChild(decl.getFirstChild());
      // The value is used as an expression, so a string needs its own quotes, as in 'en-US'.
      // Without quotes, en-US would be read as a path.
      decl.setAttribute("select", value);
      Logger.log(caller, "Stylesheet " + local + " " + decl.getAttribute("name") + " set to " + value, Logger.STATEMENT);
    }
  }

  /**
   * The error handler XDOSAXParser installs when the caller set none: warnings and recoverable
   * errors are logged and parsing goes on; a fatal error ends the parse.
   */
  public static class XSLTErrorHandler implements ErrorHandler
  {
    private Object mOwner;

    public XSLTErrorHandler(XDOSAXParser owner)
    {
      mOwner = owner;
    }

    public void warning(SAXParseException e)
    {
      Logger.log(mOwner, message("Warning", e), Logger.EVENT);
    }

    public void error(SAXParseException e)
    {
      Logger.log(mOwner, message("Error", e), Logger.ERROR);
    }

    public void fatalError(SAXParseException e) throws SAXException
    {
      Logger.log(mOwner, message("Fatal error", e), Logger.ERROR);
      // Rethrowing stops the parse. Logging first keeps the line and column in the log.
      throw e;
    }

    private static String message(String kind, SAXParseException e)
    {
      return kind + " at line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage();
    }
  }
}

// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): parses a document into
// an XMLDocument (made by the NodeFactory) with the JDK's SAX parser.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DOMParser extends XMLParser {
  private NodeFactory mFactory = new NodeFactory();
  private boolean mRetainCDATA = false;
  private XMLDocument mDocument;

  public DOMParser() {
  }

  public void setNodeFactory(NodeFactory factory) {
    mFactory = factory != null ? factory : new NodeFactory();
  }

  public void retainCDATASection(boolean retain) {
    mRetainCDATA = retain;
  }

  public void parse(InputStream in) throws XMLParseException, SAXException, IOException {
    build(source(in));
  }

  public void parse(Reader in) throws XMLParseException, SAXException, IOException {
    build(source(in));
  }

  public void parse(InputSource in) throws XMLParseException, SAXException, IOException {
    build(source(in));
  }

  public void parse(URL url) throws XMLParseException, SAXException, IOException {
    parse(url.toString());
  }

  public void parse(String systemId) throws XMLParseException, SAXException, IOException {
    build(source(new InputSource(systemId)));
  }

  /** Parses a DTD given as text; getDoctype() then returns it, declared for the named root element. */
  public void parseDTD(Reader in, String rootName) throws XMLParseException, SAXException, IOException {
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[4096];
    int n;
    while ((n = in.read(buf)) > 0)
      sb.append(buf, 0, n);
    String dtd = sb.toString().trim();
    if (dtd.startsWith("<?xml"))
      dtd = dtd.substring(dtd.indexOf("?>") + 2);
    // The library's parseDTD reads the text as an external DTD. This stub instead wraps the text
    // as the internal subset of a made-up document with an empty root element of the given name,
    // so getDocument() afterwards returns that one-element document.
    build(source(new StringReader("<!DOCTYPE " + rootName + " [" + dtd + "]><" + rootName + "/>")));
  }

  private void build(InputSource src) throws XMLParseException, SAXException, IOException {
    XMLDocument doc = mFactory.createDocument();
    DOMBuilder builder = new DOMBuilder(doc, mFactory.isNamespaceAware(), mPreserveWhitespace, mRetainCDATA);
    XMLReader reader = newReader();
    reader.setContentHandler(builder);
    reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
    mDocument = null;
    reader.parse(src);
    mDocument = doc;
  }

  public XMLDocument getDocument() {
    return mDocument;
  }

  public DTD getDoctype() {
    return mDocument == null ? null : (DTD) mDocument.getDoctype();
  }

  public void reset() {
    mDocument = null;
  }
}

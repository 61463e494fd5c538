// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): a SAX parser on the
// JDK's own, delivering events to a SAX2 ContentHandler and/or a SAX1 DocumentHandler.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

import javax.xml.XMLConstants;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SAXParser extends XMLParser {
  private ContentHandler mContentHandler;
  private DocumentHandler mDocumentHandler;

  public SAXParser() {
  }

  public void setContentHandler(ContentHandler handler) {
    mContentHandler = handler;
  }

  public void setDocumentHandler(DocumentHandler handler) {
    mDocumentHandler = handler;
  }

  public void parse(InputStream in) throws XMLParseException, SAXException, IOException {
    run(source(in));
  }

  public void parse(Reader in) throws XMLParseException, SAXException, IOException {
    run(source(in));
  }

  public void parse(InputSource in) throws XMLParseException, SAXException, IOException {
    run(source(in));
  }

  public void parse(URL url) throws XMLParseException, SAXException, IOException {
    parse(url.toString());
  }

  public void parse(String systemId) throws XMLParseException, SAXException, IOException {
    run(source(new InputSource(systemId)));
  }

  /** A SAXException a handler throws reaches the caller as it was thrown. */
  private void run(InputSource src) throws SAXException, IOException {
    XMLReader reader = newReader();
    reader.setContentHandler(new Events());
    reader.parse(src);
  }

  /**
   * Hands the events on to the handlers set; characters are collected so that whitespace-only text
   * can be dropped (unless whitespace is preserved) and each text run comes in one call.
   */
  private class Events implements ContentHandler {
    private final StringBuilder mText = new StringBuilder();
    private final SAXAttrList mNSDecls = new SAXAttrList(4);

    private void flush() throws SAXException {
      if (mText.length() == 0)
        return;
      boolean keep = mPreserveWhitespace || mText.toString().trim().length() > 0;
      char[] ch = new char[mText.length()];
      mText.getChars(0, ch.length, ch, 0);
      mText.setLength(0);
      if (mContentHandler != null) {
        if (keep)
          mContentHandler.characters(ch, 0, ch.length);
        else
          mContentHandler.ignorableWhitespace(ch, 0, ch.length);
      }
      if (mDocumentHandler != null) {
        if (keep)
          mDocumentHandler.characters(ch, 0, ch.length);
        else
          mDocumentHandler.ignorableWhitespace(ch, 0, ch.length);
      }
    }

    public void setDocumentLocator(Locator locator) {
      if (mContentHandler != null)
        mContentHandler.setDocumentLocator(locator);
      if (mDocumentHandler != null)
        mDocumentHandler.setDocumentLocator(locator);
    }

    public void startDocument() throws SAXException {
      if (mContentHandler != null)
        mContentHandler.startDocument();
      if (mDocumentHandler != null)
        mDocumentHandler.startDocument();
    }

    public void endDocument() throws SAXException {
      flush();
      if (mContentHandler != null)
        mContentHandler.endDocument();
      if (mDocumentHandler != null)
        mDocumentHandler.endDocument();
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      flush();
      mNSDecls.addAttribute(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, prefix, prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix,
                            "CDATA", uri);
      if (mContentHandler != null)
        mContentHandler.startPrefixMapping(prefix, uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
      if (mContentHandler != null)
        mContentHandler.endPrefixMapping(prefix);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      flush();
      if (mContentHandler != null)
        mContentHandler.startElement(uri, localName, qName, atts);
      if (mDocumentHandler != null) {
        // SAX1 sees the namespace declarations as the plain attributes they are
        SAXAttrList list = new SAXAttrList(mNSDecls.getLength() + atts.getLength());
        for (int i = 0; i < mNSDecls.getLength(); i++)
          list.addAttribute(mNSDecls.getQName(i), "CDATA", mNSDecls.getValue(i));
        for (int i = 0; i < atts.getLength(); i++)
          list.addAttribute(atts.getURI(i), atts.getLocalName(i), atts.getQName(i), atts.getType(i), atts.getValue(i));
        mDocumentHandler.startElement(qName, list);
      }
      mNSDecls.clear();
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      flush();
      if (mContentHandler != null)
        mContentHandler.endElement(uri, localName, qName);
      if (mDocumentHandler != null)
        mDocumentHandler.endElement(qName);
    }

    public void characters(char[] ch, int start, int length) {
      mText.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) {
      mText.append(ch, start, length);
    }

    public void processingInstruction(String target, String data) throws SAXException {
      flush();
      if (mContentHandler != null)
        mContentHandler.processingInstruction(target, data);
      if (mDocumentHandler != null)
        mDocumentHandler.processingInstruction(target, data);
    }

    public void skippedEntity(String name) throws SAXException {
      flush();
      if (mContentHandler != null)
        mContentHandler.skippedEntity(name);
    }
  }
}

// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): builds the SAX events
// of the JDK parser into an XMLDocument through the document's own factories.
package oracle.xml.parser.v2;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Unlike the library's public DOMBuilder, which outside code can create and register as a SAX
 * content handler, this class and its constructor are package-private, so only code in this
 * package, such as DOMParser.build, can build a document with it.
 */
class DOMBuilder extends DefaultHandler implements LexicalHandler {
  private final XMLDocument mDoc;
  private final boolean mNamespaces;
  private final boolean mPreserveWhitespace;
  private final boolean mRetainCDATA;
  private Node mCurrent;
  private Locator mLocator;
  private final StringBuilder mText = new StringBuilder();
  private boolean mInCDATA;
  private boolean mInDTD;
  private final List<String[]> mPrefixes = new ArrayList<String[]>();
  // xml:space="preserve" in force, per open element
  private final Deque<Boolean> mSpace = new ArrayDeque<Boolean>();

  DOMBuilder(XMLDocument doc, boolean namespaces, boolean preserveWhitespace, boolean retainCDATA) {
    mDoc = doc;
    mCurrent = doc;
    mNamespaces = namespaces;
    mPreserveWhitespace = preserveWhitespace;
    mRetainCDATA = retainCDATA;
  }

  public void setDocumentLocator(Locator locator) {
    mLocator = locator;
  }

  private boolean declarationRead;

  private void readDeclaration() {
    if (declarationRead)
      return;
    declarationRead = true;
    if (mLocator instanceof Locator2) {
      Locator2 l = (Locator2) mLocator;
      if (l.getXMLVersion() != null)
        mDoc.setXmlVersion(l.getXMLVersion());
      if (l.getEncoding() != null)
        mDoc.setXmlEncoding(l.getEncoding());
    }
  }

  /** Turns the collected characters into a text node; whitespace-only text is dropped unless kept. */
  private void flushText() {
    if (mText.length() == 0)
      return;
    String s = mText.toString();
    mText.setLength(0);
    if (!mPreserveWhitespace && !Boolean.TRUE.equals(mSpace.peek()) && s.trim().isEmpty())
      return;
    if (mCurrent == mDoc)
      return;
    mCurrent.appendChild(mDoc.createTextNode(s));
  }

  public void startPrefixMapping(String prefix, String uri) {
    mPrefixes.add(new String[] { prefix, uri });
  }

  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    readDeclaration();
    flushText();
    Element e;
    if (mNamespaces) {
      e = mDoc.createElementNS("".equals(uri) ? null : uri, qName);
      for (String[] p : mPrefixes)
        e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, p[0].length() == 0 ? "xmlns" : "xmlns:" + p[0], p[1]);
      for (int i = 0; i < atts.getLength(); i++) {
        String auri = atts.getURI(i);
        e.setAttributeNS("".equals(auri) ? null : auri, atts.getQName(i), atts.getValue(i));
      }
    } else {
      e = mDoc.createElement(qName);
      for (String[] p : mPrefixes)
        e.setAttribute(p[0].length() == 0 ? "xmlns" : "xmlns:" + p[0], p[1]);
      for (int i = 0; i < atts.getLength(); i++)
        e.setAttribute(atts.getQName(i), atts.getValue(i));
    }
    mPrefixes.clear();
    String space = atts.getValue(XMLConstants.XML_NS_URI, "space");
    mSpace.push(space != null ? "preserve".equals(space) : Boolean.TRUE.equals(mSpace.peek()));
    mCurrent.appendChild(e);
    mCurrent = e;
  }

  public void endElement(String uri, String localName, String qName) {
    flushText();
    mSpace.pop();
    mCurrent = mCurrent.getParentNode();
  }

  public void characters(char[] ch, int start, int length) {
    mText.append(ch, start, length);
  }

  public void ignorableWhitespace(char[] ch, int start, int length) {
    if (mPreserveWhitespace)
      mText.append(ch, start, length);
  }

  public void processingInstruction(String target, String data) {
    readDeclaration();
    flushText();
    mCurrent.appendChild(mDoc.createProcessingInstruction(target, data));
  }

  public void comment(char[] ch, int start, int length) {
    if (mInDTD)
      return;
    readDeclaration();
    flushText();
    mCurrent.appendChild(mDoc.createComment(new String(ch, start, length)));
  }

  public void startCDATA() {
    if (mRetainCDATA) {
      flushText();
      mInCDATA = true;
    }
  }

  public void endCDATA() {
    if (mInCDATA) {
      mCurrent.appendChild(mDoc.createCDATASection(mText.toString()));
      mText.setLength(0);
      mInCDATA = false;
    }
  }

  public void startDTD(String name, String publicId, String systemId) {
    readDeclaration();
    mInDTD = true;
    mDoc.appendChild(new DTD(mDoc, name, publicId, systemId));
  }

  public void endDTD() {
    mInDTD = false;
  }

  public void startEntity(String name) {
  }

  public void endEntity(String name) {
  }

  public void endDocument() {
    readDeclaration();
  }
}

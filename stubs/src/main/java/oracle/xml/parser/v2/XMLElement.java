// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): a DOM element on
// Xerces' ElementNSImpl, with text helpers, child lookup and XPath queries.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLElement extends ElementNSImpl implements XMLNode, NSResolver {

  public XMLElement() {
    super();
  }

  /** Unchecked: the name may carry a prefix with no namespace, as createElement("xsl:attribute"). */
  protected XMLElement(CoreDocumentImpl doc, String namespaceURI, String qualifiedName, String localName) {
    super(doc, namespaceURI, qualifiedName, localName);
  }

  /** The text content of the element. */
  public String getText() {
    return getTextContent();
  }

  /** Appends the text (to the last child when that is text already) and returns this element. */
  public Node addText(String text) {
    Node last = getLastChild();
    if (last != null && last.getNodeType() == Node.TEXT_NODE) {
      ((org.w3c.dom.Text) last).appendData(text);
    } else {
      appendChild(getOwnerDocument() != null ? getOwnerDocument().createTextNode(text) : new XMLText(text));
    }
    return this;
  }

  /** The namespace URI the prefix stands for at this element. */
  public String resolveNamespacePrefix(String prefix) {
    return lookupNamespaceURI("".equals(prefix) ? null : prefix);
  }

  /** The descendants found, as a fixed list: callers move or remove them while walking it. */
  public NodeList getElementsByTagName(String name) {
    return XPathSupport.snapshot(super.getElementsByTagName(name));
  }

  public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
    return XPathSupport.snapshot(super.getElementsByTagNameNS(namespaceURI, localName));
  }

  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    return super.insertBefore(XMLDocument.own(ownerDocument, newChild), refChild);
  }

  public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
    return super.replaceChild(XMLDocument.own(ownerDocument, newChild), oldChild);
  }
}

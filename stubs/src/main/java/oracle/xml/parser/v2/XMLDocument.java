// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): a DOM document on
// Xerces' DocumentImpl whose factories make this package's node classes, with printing.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentImpl;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

public class XMLDocument extends DocumentImpl implements XMLNode {

  public XMLDocument() {
    super();
  }

  // ---- factories: every node made here is one of this package's classes ----

  /** Makes an element; the name may carry a prefix without a namespace (no check is made). */
  protected XMLElement newElement(String namespaceURI, String qualifiedName, String localName) {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  protected XMLText newText(String data) {
    return new XMLText(this, data);
  }

  public Element createElement(String tagName) throws DOMException {
    if (errorChecking && !isXMLName(tagName, "1.1".equals(getXmlVersion())))
      throw new DOMException(DOMException.INVALID_CHARACTER_ERR, "Invalid element name: " + tagName);
    return newElement(null, tagName, null);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
    int colon = qualifiedName.indexOf(':');
    String local = colon < 0 ? qualifiedName : qualifiedName.substring(colon + 1);
    if ("".equals(namespaceURI))
      namespaceURI = null;
    return newElement(namespaceURI, qualifiedName, local);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName, String localName)
    throws DOMException {
    return newElement(namespaceURI, qualifiedName, localName);
  }

  public Text createTextNode(String data) {
    return newText(data);
  }

  public Comment createComment(String data) {
    return new XMLComment(this, data);
  }

  public CDATASection createCDATASection(String data) throws DOMException {
    return new XMLCDATA(this, data);
  }

  public ProcessingInstruction createProcessingInstruction(String target, String data)
    throws DOMException {
    return new XMLPI(this, target, data);
  }

  public Node cloneNode(boolean deep) {
    XMLDocument copy;
    try {
      copy = getClass().getDeclaredConstructor().newInstance();
    } catch (Exception e) {
      copy = new XMLDocument();
    }
    cloneNode(copy, deep);
    copy.setXmlVersion(getXmlVersion());
    if (getXmlEncoding() != null)
      copy.setXmlEncoding(getXmlEncoding());
    return copy;
  }

  /** The descendants found, as a fixed list: callers move or remove them while walking it. */
  public NodeList getElementsByTagName(String name) {
    return XPathSupport.snapshot(super.getElementsByTagName(name));
  }

  public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
    return XPathSupport.snapshot(super.getElementsByTagNameNS(namespaceURI, localName));
  }

  // ---- nodes of other documents (or of none) are taken over when inserted ----

  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    return super.insertBefore(own(this, newChild), refChild);
  }

  public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
    return super.replaceChild(own(this, newChild), oldChild);
  }

  /** Returns node itself when it belongs to doc, else the node adopted (or, when foreign, imported). */
  static Node own(CoreDocumentImpl doc, Node node) {
    if (doc == null || node == null || node == doc || node.getOwnerDocument() == doc
        || node.getNodeType() == Node.DOCUMENT_NODE || node instanceof Attr)
      return node;
    Node n = null;
    if (node instanceof XMLNode || node.getOwnerDocument() == null)
      n = doc.adoptNode(node);
    return n != null ? n : doc.importNode(node, true);
  }

  // ---- printing ----

  public void print(OutputStream out) throws IOException {
    print(out, getXmlEncoding() != null ? getXmlEncoding() : "UTF-8");
  }

  public void print(OutputStream out, String encoding) throws IOException {
    Writer w;
    try {
      w = new OutputStreamWriter(out, XMLPrinter.javaEncoding(encoding));
    } catch (UnsupportedEncodingException e) {
      throw new IOException(e);
    }
    XMLPrinter.printDocument(this, w, encoding);
    w.flush();
  }

  public void print(PrintWriter out) throws IOException {
    XMLPrinter.printDocument(this, out, getXmlEncoding() != null ? getXmlEncoding() : "UTF-8");
    out.flush();
  }
}

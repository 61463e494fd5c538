// Small replacement standing in for the outside XML parser (oracle.xdo11g.parser.v2): a DOM element; the
// work is done by oracle.xml.parser.v2.XMLElement.
package oracle.xdo11g.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;

public class XMLElement extends oracle.xml.parser.v2.XMLElement {
  public XMLElement() {
    super();
  }

  protected XMLElement(CoreDocumentImpl doc, String namespaceURI, String qualifiedName, String localName) {
    super(doc, namespaceURI, qualifiedName, localName);
  }
}

// Small replacement standing in for the outside XML parser (oracle.xdo11g.parser.v2): a DOM document whose
// factories make this package's elements and text; the work is done by oracle.xml.parser.v2.XMLDocument.
package oracle.xdo11g.parser.v2;

public class XMLDocument extends oracle.xml.parser.v2.XMLDocument {
  public XMLDocument() {
    super();
  }

  protected oracle.xml.parser.v2.XMLElement newElement(String namespaceURI, String qualifiedName,
                                                      String localName) {
    return new XMLElement(this, namespaceURI, qualifiedName, localName);
  }

  protected oracle.xml.parser.v2.XMLText newText(String data) {
    return new XMLText(this, data);
  }
}

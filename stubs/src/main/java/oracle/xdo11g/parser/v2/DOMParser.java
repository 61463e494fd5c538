// Small replacement standing in for the outside XML parser (oracle.xdo11g.parser.v2): parses into this
// package's XMLDocument; the work is done by oracle.xml.parser.v2.DOMParser.
package oracle.xdo11g.parser.v2;

import oracle.xml.parser.v2.NodeFactory;

public class DOMParser extends oracle.xml.parser.v2.DOMParser {
  public DOMParser() {
    setNodeFactory(new NodeFactory() {
      public oracle.xml.parser.v2.XMLDocument createDocument() {
        return new XMLDocument();
      }
    });
  }

  public XMLDocument getDocument() {
    return (XMLDocument) super.getDocument();
  }
}

// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): makes the document a
// DOMParser builds into; subclasses return their own XMLDocument subclass.
package oracle.xml.parser.v2;

public class NodeFactory {
  public NodeFactory() {
  }

  public XMLDocument createDocument() {
    return new XMLDocument();
  }

  /** Whether elements are built with their namespace (otherwise by their qualified name only). */
  public boolean isNamespaceAware() {
    return true;
  }
}

// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): the document type of
// a parsed document, on Xerces' DocumentTypeImpl.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentTypeImpl;

public class DTD extends DocumentTypeImpl implements XMLNode {
  protected DTD(CoreDocumentImpl doc, String name, String publicId, String systemId) {
    super(doc, name, publicId, systemId);
  }
}

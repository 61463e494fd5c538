// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): a CDATA section on Xerces'
// CDATASectionImpl.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CDATASectionImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

public class XMLCDATA extends CDATASectionImpl implements XMLNode {
  protected XMLCDATA(CoreDocumentImpl doc, String data) {
    super(doc, data);
  }
}

// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): a processing
// instruction on Xerces' ProcessingInstructionImpl.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ProcessingInstructionImpl;

public class XMLPI extends ProcessingInstructionImpl implements XMLNode {
  protected XMLPI(CoreDocumentImpl doc, String target, String data) {
    super(doc, target, data);
  }
}

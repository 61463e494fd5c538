// Small replacement standing in for the outside XML parser (oracle.xdo11g.parser.v2): a text node; the
// work is done by oracle.xml.parser.v2.XMLText.
package oracle.xdo11g.parser.v2;

import org.apache.xerces.dom.CoreDocumentImpl;

public class XMLText extends oracle.xml.parser.v2.XMLText {
  public XMLText(String data) {
    super(data);
  }

  protected XMLText(CoreDocumentImpl doc, String data) {
    super(doc, data);
  }
}

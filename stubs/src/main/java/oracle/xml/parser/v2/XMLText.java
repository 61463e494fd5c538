// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): a text node on Xerces'
// TextImpl.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.TextImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

public class XMLText extends TextImpl implements XMLNode {
  /** A text node made on its own (in a document of its own); it joins the document it is inserted into. */
  public XMLText(String data) {
    super(new XMLDocument(), data);
  }

  protected XMLText(CoreDocumentImpl doc, String data) {
    super(doc, data);
  }
}

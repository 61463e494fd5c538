// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): the error raised for
// a document that is not well-formed (or not valid when validating).
package oracle.xml.parser.v2;

import org.xml.sax.SAXParseException;

public class XMLParseException extends SAXParseException {
  public XMLParseException(SAXParseException e) {
    super(e.getMessage(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber(),
          e.getException());
  }

  public XMLParseException(String msg, Exception e) {
    super(msg, null, null, -1, -1, e);
  }
}

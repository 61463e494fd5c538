// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): a comment on Xerces'
// CommentImpl.
package oracle.xml.parser.v2;

import org.apache.xerces.dom.CommentImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

public class XMLComment extends CommentImpl implements XMLNode {
  protected XMLComment(CoreDocumentImpl doc, String data) {
    super(doc, data);
  }
}

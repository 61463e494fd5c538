// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): the error of an XPath
// query that cannot be compiled or evaluated.
package oracle.xml.parser.v2;

public class XSLException extends Exception {
  public XSLException(String msg) {
    super(msg);
  }

  public XSLException(String msg, Throwable cause) {
    super(msg, cause);
  }
}

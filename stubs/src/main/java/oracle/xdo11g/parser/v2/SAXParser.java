// Small replacement standing in for the outside XML parser (oracle.xdo11g.parser.v2): the SAX parser of
// oracle.xml.parser.v2 under this package's name (settings under either package prefix are accepted).
package oracle.xdo11g.parser.v2;

public class SAXParser extends oracle.xml.parser.v2.SAXParser {
  public SAXParser() {
  }
}

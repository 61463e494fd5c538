// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): resolves a namespace
// prefix to its URI for XPath queries.
package oracle.xml.parser.v2;

public interface NSResolver {
  String resolveNamespacePrefix(String prefix);
}

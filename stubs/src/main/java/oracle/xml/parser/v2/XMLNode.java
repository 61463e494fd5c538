// Small replacement standing in for the outside XML parser (oracle.xml.parser.v2): the node interface
// every node class of this package implements, with XPath queries (javax.xml.xpath) and child lookup.
package oracle.xml.parser.v2;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public interface XMLNode extends Node {

  default NodeList selectNodes(String xpath) throws XSLException {
    return XPathSupport.selectNodes(this, xpath, null);
  }

  default NodeList selectNodes(String xpath, NSResolver resolver) throws XSLException {
    return XPathSupport.selectNodes(this, xpath, resolver);
  }

  default Node selectSingleNode(String xpath) throws XSLException {
    return XPathSupport.selectSingleNode(this, xpath, null);
  }

  default Node selectSingleNode(String xpath, NSResolver resolver) throws XSLException {
    return XPathSupport.selectSingleNode(this, xpath, resolver);
  }

  /** The element children whose tag name is the given one ("*" matches all). */
  default NodeList getChildrenByTagName(String name) {
    return XPathSupport.childrenByTagName(this, name);
  }
}

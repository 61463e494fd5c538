package oracle.xdo.template.rtf.master.util;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Element lookups by tag name (prefix included, e.g. "fo:static-content") used when walking an
 * xsl-fo document.
 */
public class XSLFOElementUtility {

  /**
   * getFirstChildNodeByTagName
   * @param nodeList NodeList the nodes to search (nodes other than elements are skipped)
   * @param tagName String
   * @return Element the first element of the list with the tag name, or null
   */
  public static Element getFirstChildNodeByTagName(NodeList nodeList, String tagName) {
    // Searches only the given list, not descendants. Names are compared with their prefix, so
    // "static-content" alone never matches.
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName()))
        return (Element) node;
    }
    return null;
  }

  /**
   * getAllChildNodeByTagName
   * @param parent Element
   * @param tagName String
   * @return Vector the child elements of parent with the tag name, in document order; empty
   *         when parent is null
   */
  public static Vector getAllChildNodeByTagName(Element parent, String tagName) {
    Vector elements = new Vector();
    // A null parent gives an empty vector, never null.
    if (parent == null)
      return elements;
    // Direct children only; every entry in the vector is an Element.
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE && tagName.equals(node.getNodeName()))
        elements.addElement(node);
    }
    return elements;
  }
}

package oracle.xdo.template.rtf;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Node;

/**
 * A part of an RTF template that writes itself as XSL-FO into the template document.
 */
public interface FOTransformable
{
  /**
   * Writes the FO of this part.
   * @param document the template document
   * @param startNode the node the FO of the enclosing block starts at
   * @param currentNode the node the FO is appended to
   * @return the node later content goes to
   */
  public Node getTransformedFO(XMLDocument document, Node startNode, Node currentNode);
}

/*
 * Contract for style nodes. handleNode writes a node's output under a given element, the create
 * methods build XSL or XSL-FO elements from a property name and value, and getColor resolves a
 * colour index. StyleNode implements every method here.
 */
package oracle.xdo.template.rtf.master.stylesheet.node;

import oracle.xdo.template.rtf.master.stylesheet.StyleSheetContext;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public interface StyleNodeInterface {

  public void handleNode(XMLDocument doc,  Element eleElement, StyleSheetContext styleSheetContext);

  public Element createXMLElement(XMLDocument doc, Element parent, String attrName, String attrVal);

  public Element getXMLElement();

  public Element createCommonElement(XMLDocument doc, String attrName, String attrVal);

  public Element createTableRowElement(XMLDocument doc, String attrName, String attrVal);

  public Element createTableCellElement(XMLDocument doc, String attrName, String attrVal);

  public Element createBlockElement(XMLDocument doc, String attrName, String attrVal);

  public Element createInlineElement(XMLDocument doc, String attrName, String attrVal);

  public Element createTableSpecificStyleElement(XMLDocument doc, String attrName, String attrVal);

  public String getColor(String colorIndex);

}

/*
 * Minimal contract for building an xsl:attribute under a parent and returning a node's stored
 * element.
 */
package oracle.xdo.template.rtf.master.stylesheet.node;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;

public interface XMLElementInterface {

  public Element createXMLElement(XMLDocument doc, Element parent, String attrName, String attrVal);

  public Element getXMLElement();
}

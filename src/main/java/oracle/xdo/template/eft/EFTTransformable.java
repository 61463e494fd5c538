package oracle.xdo.template.eft;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Node;

/**
 * Describes classes that can return a transformed XML tree based on the output EFT stylesheet given as argument.
 */
public interface EFTTransformable
{

  /**
   * Returns a transformed XML tree based on the output EFT stylesheet.
   * @param doc The target XML document
   * @param output The stylesheet oriented to EFT output generation
   * @return XML node
   */
  public Node getTransformedEFT(XMLDocument doc, 
                                  Node output, 
                                  Node errHand,
                                  boolean isExcel);
                                  
                                  
}

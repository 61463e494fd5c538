package oracle.xdo.template.rtf.master.stylesheet.node;

import java.util.Vector;

import oracle.apps.fnd.common.VersionInfo;
import oracle.xdo.template.rtf.master.stylesheet.StyleSheetContext;
import oracle.xdo.template.rtf.master.util.XSLFOElementUtility;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class collects the static content regions (header and footer)
 * of an xsl-fo document
 *
 */
public class StaticContentNode extends StyleNode {

	public static final String RCS_ID =
		"$Header: /vob/tmp/xdo/src/oracle/xdo/template/rtf/master/stylesheet/node/StaticContentNode.java,v 1.1 2007/11/14 00:06:51 userA Exp $";

  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template.rtf.master.stylesheet.node");

  // region header static content of the xsl-fo document
  protected Element mRegionHeader = null;
  // region footer static content of the xsl-fo document
  protected Element mRegionFooter = null;

  /**
   * initialization for fields in this class
   *
   */
  public void init(){
    mRegionHeader = null;
    mRegionFooter = null;
  }
   /**
   * handling the node
   * @param doc XMLDocument the xsl-fo document to be searched
   * @param mElement Element (not used)
   * @param styleSheetContext StyleSheetContext
   *
   * @see oracle.xdo.template.rtf.master.stylesheet.StyleSheetContext for description about the context
   *
   */
  public void handleNode(XMLDocument doc, Element mElement, StyleSheetContext styleSheetContext){
    
    Element tempDoc = null;
    NodeList nodeList = doc.getChildNodes();
    // Walks down one level per name in TAGNAME_LOOKUP. A missing level leaves nodeList unchanged,
    // so the next name is searched at the same depth.
    for(int i=0; i < TAGNAME_LOOKUP.length; i++){
      tempDoc = XSLFOElementUtility.getFirstChildNodeByTagName(nodeList, TAGNAME_LOOKUP[i]);
      if(tempDoc !=null){
        nodeList = tempDoc.getChildNodes();
      }
    }
    // If the last lookup found nothing, tempDoc is null at this point.
    Vector elements = XSLFOElementUtility.getAllChildNodeByTagName(tempDoc, "fo:static-content");
    //assgin the elements to the properties.
    for(int i=0; i<elements.size(); i++){
      if (elements.get(i) != null) {
        tempDoc = (Element)elements.get(i);
        // If several static-content elements share a flow-name, the last one wins. Flow names
        // other than header and footer are ignored.
        if ("region-header".equalsIgnoreCase(tempDoc.getAttribute("flow-name")))
           mRegionHeader = tempDoc;
        else if ("region-footer".equalsIgnoreCase(tempDoc.getAttribute("flow-name")))
            mRegionFooter = tempDoc;
      }
    }

  }
  /**
   * getRegionHeader
   * @return Element region header
   */
  public final Element getRegionHeader(){
    return mRegionHeader;
  }
  /**
   * getRegionFooter
   * @return Element region footer
   */
  public final Element getRegionFooter(){
    return mRegionFooter;
  }
  

}

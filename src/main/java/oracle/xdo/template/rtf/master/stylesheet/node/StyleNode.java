/*
 * Base class for RTF style nodes, each holding one control word and its parameter, that turn
 * themselves into XSL or XSL-FO elements. Subclasses set mCtrlWord and mNodeValue through the
 * constructor or setAttribute and look the word up in constant tables. They then call the create
 * helpers, which build an element whose name attribute carries the FO property and whose text
 * carries its value. getColor reads colours from the stylesheet context, so setStyleSheetContext
 * must have been given a non-null context first.
 */
package oracle.xdo.template.rtf.master.stylesheet.node;

import oracle.apps.fnd.common.VersionInfo;
import oracle.xdo.template.rtf.XSLFOConstants;
import oracle.xdo.template.rtf.master.stylesheet.StyleSheetContext;
import oracle.xdo.template.rtf.master.util.RTF2XSLConstants;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;

/**
 * StyleNode is the super class of the rtf tree node
 *
 */
public class StyleNode extends XMLElement implements StyleNodeInterface, RTF2XSLConstants, XSLFOConstants 
{

	public static final String RCS_ID =
		"$Header: xdo/src/oracle/xdo/template/rtf/master/stylesheet/node/StyleNode.java /main/2 2009/04/30 18:35:02 userB Exp $";

  public static final boolean RCS_ID_RECORDED = VersionInfo.recordClassVersion(RCS_ID, "oracle.xdo.template.rtf.master.stylesheet.node");

  /**
   * Set through setNodeType and read back by getStyleNodeType. The handlers here do not consult
   * it.
   */
  protected String mNodeType;
  protected String mXSLAttribute;
  // the control word
  protected String mCtrlWord;
  // the contro word value
  protected String mNodeValue;
  protected Object mCloneNode;
  protected RTFNode mNode;
  // associated xml elements which will be outputted to the final xsl style sheets
  protected Element mElement;
  // the style sheet context
  protected StyleSheetContext mContext;

	public StyleNode() {
	}

	/**
	 * A null argument leaves that field null, so later isNotEmpty checks treat it as missing.
	 */
	public StyleNode(String ctrl_word,String parameter){
    if (ctrl_word != null)
      mCtrlWord = ctrl_word;
    if (parameter != null)
     mNodeValue = parameter;
  }

  /**
   * A null argument keeps the previous value instead of clearing it.
   */
  public void setAttribute(String ctrl_word, String parameter){
    if(ctrl_word != null)
       mCtrlWord = ctrl_word;
    if(parameter != null)
      mNodeValue = parameter;
  }

   /**
   * setStyleSheetContext
   * @param context StyleSheetContext
   */
  public void setStyleSheetContext(StyleSheetContext context){
    // A null context is ignored, and any context set earlier stays in place.
    if(isValid(context))
      mContext = context;
  }
  /**
   * setNodeType
   * @param type String
   */
  public void setNodeType(String type){
    this.mNodeType = type;
  }
  /**
   * getStyleSheetContext
   * @return StyleSheetContext type
   */
  public final StyleSheetContext getStyleSheetContext(){
    return mContext;
  }
  /**
   * geetStyleNodeType
   * @return String the rtf token type of this node
   */
  public final String getStyleNodeType(){
    return mNodeType;
  }

  /**
   * colorIndex must be a decimal integer string such as "2", or Integer.valueOf throws
   * NumberFormatException. A context must already be set.
   */
  public final String getColor(String colorIndex){
    return mContext.getColor(Integer.valueOf(colorIndex));
  }


  /**
   * Unlike the other create methods, this one appends the new xsl:attribute to parent and returns
   * parent, not the new element.
   */
  public final Element createXMLElement(XMLDocument doc, Element parent, String attrName, String attrVal) {
    Element mElement = doc.createElement("xsl:attribute");
    mElement.setAttribute("name", attrName);
    if(attrName != "") {
      mElement.appendChild(doc.createTextNode(attrVal));
    }
    
    parent.appendChild(mElement);
    return parent;
   }

  /**
   * Builds a detached fo:attribute with name=attrName and text attrVal. The caller must append it.
   */
  public final Element createCommonElement(XMLDocument doc, String attrName, String attrVal) {
    Element mElement = doc.createElement("fo:attribute");
    mElement.setAttribute("name", attrName);
    if(attrName != "") {
      mElement.appendChild(doc.createTextNode(attrVal));
    }
    return mElement;
  }

   /**
    * This and the following create methods repeat createCommonElement's pattern and differ only in
    * the element name they create.
    */
   public final Element createBlockElement(XMLDocument doc, String attrName, String attrVal) {
    Element mElement = doc.createElement("fo:block");
    mElement.setAttribute("name", attrName);
    if(attrName != "") {
      mElement.appendChild(doc.createTextNode(attrVal));
    }
    return mElement;
  }

  public final Element createTableCellElement(XMLDocument doc, String attrName, String attrVal) {
    Element mElement = doc.createElement("fo:table-cell");
    mElement.setAttribute("name", attrName);
    if(attrName != "") {
      mElement.appendChild(doc.createTextNode(attrVal));
    }
    return mElement;
  }

  public final Element createTableRowElement(XMLDocument doc, String attrName, String attrVal) {
    Element mElement = doc.createElement("fo:table-row");
    mElement.setAttribute("name", attrName);
    if(attrName != "") {
      mElement.appendChild(doc.createTextNode(attrVal));
    }
    return mElement;
  }

  
  public final Element createInlineElement(XMLDocument doc, String attrName, String attrVal) {
    Element mElement = doc.createElement("fo:inline");
    mElement.setAttribute("name", attrName);
    if(attrName != "") {
      mElement.appendChild(doc.createTextNode(attrVal));
    }
  	return mElement;
  }

   /**
    * Used by the table cell and row nodes to mark table style control words with the text "true".
    */
   public final Element createTableSpecificStyleElement(XMLDocument doc, String attrName, String attrVal) {
    Element mElement = doc.createElement("fo:table_specific_style");
    mElement.setAttribute("name", attrName);
    if(attrName != "") {
      mElement.appendChild(doc.createTextNode(attrVal));
    }
    return mElement;
  }

  
  /**
   * With a null element nothing is set and null is returned.
   */
  public Element addAttribute(Element mElement, String attrName, String attrVal) {
    if(mElement != null) {
      mElement.setAttribute(attrName, attrVal);
    }
    return mElement;
  }
  
  /**
   * Returns the mElement field. The create helpers build into local variables of the same name,
   * which shadow this field.
   */
  public final Element getXMLElement(){
    return mElement;
  }

  /**
   * Does nothing here. TableCellNode and TableRowNode override it to append at most one built
   * element to the given element.
   */
  public void handleNode(XMLDocument doc, Element mElement, StyleSheetContext styleSheetContext){
    

  }
  /**
   * isNotEmpty
   * @param data String
   * @return boolean
   */
  public final boolean isNotEmpty(String data){
    // Null and "" both count as empty. A whitespace-only string counts as not empty.
    if(data == null || data.equals("")) return false;
    return true;
  }
  /**
   * isValid
   * @param obj Object
   * @return boolean
   */
  public final boolean isValid(Object obj){
    if(obj == null) return false;
    else return true;
  }
}

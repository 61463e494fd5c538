package oracle.xdo.common.xliff;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.xdo.common.log.Logger;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XMLText;

import org.w3c.dom.NodeList;

/**
 * Utility to extract translatable messages from XDM, apply xliff 
 * messages to XDM
 */
public class XDMXLIFFUtil extends XLIFFUtil
{
  // XDM tags
  private static final String DESCRIPTION_TAG = "description";
  private static final String OUTPUT_TAG = "output";
  private static final String GROUP_TAG = "group";
  private static final String ELEMENT_TAG = "element";
  private static final String PARAMETERS_TAG = "parameters";
  private static final String PARAMETER_TAG = "parameter";
  
  // Attribute
  private static final String NAME_ATTR = "name";
  private static final String LABEL_ATTR = "label";

  // IDs for translatable messages in XDM
  private static final String DESCRIPTION_ID = "dmd"; // xdm descr
  private static final String GROUP_ID_PREFIX = "gip_";
  private static final String ELEMENT_ID_PREFIX = "eip_";
  public static final String PARAMETER_ID_PREFIX = "pip_";

  /**
   * Constructor
   */
  public XDMXLIFFUtil()
  {
    Logger.init();
    setDataType("bipxdm");
  }

  /**
   * Extract translatable message from XDM
   * 
   * <p>FOR XDM (IDs are URL-encoded):
   * <pre>
   * ID                   : Text                : Note
   * ---------------------+---------------------+----------------------------
   * "dmd"                : The XDM description : Content of "description" tag, URL-decoded
   * "gip_" + group-name  : A group description : Content of "group" tag label attribute
   * "pip_" + param-name  : A param description : Label attribute of the first element child of "parameter" tag
   * "eip_" + elem-name   : An element descr    : Content of "element" tag label attribute
   * </pre>
   */
  @Override
  public ArrayList<TransUnit> extractTransUnits(XMLDocument xdm)
  {
    // Transferring happens on the destination copy. The root's description element is turned
    // into a unit here, as are group, element and parameter labels.
    ArrayList<TransUnit> units = new ArrayList<TransUnit>(10); // init size is an approx.
    XMLElement root = (XMLElement) xdm.getDocumentElement();

    // get XDM description (held URL-encoded in the XDM)
    NodeList descNodeList = root.getChildrenByTagName(DESCRIPTION_TAG);
    if ( descNodeList.getLength() == 1 )
    {
      String desc = ((XMLElement)descNodeList.item(0)).getTextContent();
      if ( desc != null && desc.length() > 0 )
      {
        try
        {
          desc = URLDecoder.decode(desc, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
        }
        addTransUnit(DESCRIPTION_ID, desc, units);
      }
    }
    
    // get XDM group & element descriptions
    // --------------------------------------------------------------------
    NodeList outputNodeList = root.getChildrenByTagName(OUTPUT_TAG);
    
    // xdm must have one <output> tag
    if ( outputNodeList.getLength() == 1 ) 
    {
      XMLElement outputNode = (XMLElement)outputNodeList.item(0);

      // get group label descriptions
      NodeList groupNodeList = outputNode.getElementsByTagName(GROUP_TAG);
      for ( int i=0; i< groupNodeList.getLength(); i++)
      {
        XMLElement groupElement = (XMLElement)groupNodeList.item(i);
        String groupName = groupElement.getAttribute(NAME_ATTR);
        // IDs are URL-encoded so that names with spaces or special characters become stable keys.
        // Example: "gip_" + "my group" gives "gip_my+group". The apply step must encode in exactly
        // the same way to find them.
        String encodedID = getEncodedID(GROUP_ID_PREFIX+groupName);
        addTransUnit(encodedID,
                     groupElement.getAttribute(LABEL_ATTR), 
                     units); // add an unit
      }
      
      // get element label descriptions
      NodeList elementNodeList = outputNode.getElementsByTagName(ELEMENT_TAG);
      for ( int i=0; i< elementNodeList.getLength(); i++)
      {
        XMLElement elementElement = (XMLElement)elementNodeList.item(i);
        String elementName = elementElement.getAttribute(NAME_ATTR);
        String encodedID = getEncodedID(ELEMENT_ID_PREFIX+elementName);
        addTransUnit(encodedID,
                     elementElement.getAttribute(LABEL_ATTR),
                     units); // add an unit
      }
    }
    // --------------------------------------------------------------------

    // get parameter label descriptions
    // --------------------------------------------------------------------
    NodeList paramsNodeList = root.getChildrenByTagName(PARAMETERS_TAG);
    
    if ( paramsNodeList.getLength() == 1 ) // <parameters> is optional
    {
      XMLElement paramsNode = (XMLElement)paramsNodeList.item(0);
      NodeList paramNodeList = paramsNode.getChildrenByTagName(PARAMETER_TAG);
      for ( int i=0; i< paramNodeList.getLength(); i++)
      {
        XMLElement paramElement = (XMLElement)paramNodeList.item(i);
        String paramName = paramElement.getAttribute(NAME_ATTR);
        // The label sits on the first non-text child of the parameter. If the parameter has no
        // child nodes, child is null and the getAttribute call throws NullPointerException.
        XMLElement child = getFirstChild(paramElement);
        String encodedID = getEncodedID(PARAMETER_ID_PREFIX+paramName);
        addTransUnit(encodedID, child.getAttribute(LABEL_ATTR), units);
      }
    }   

    
    return units;
  }

  private String getEncodedID(String id)
  {
    String encodedID = null;
    try
    {
      // UTF8 is always supported by the JVM, so the empty catch is never reached in practice. If
      // it were, the method would return null.
      encodedID = URLEncoder.encode(id, "UTF8");     
      
    }
    catch (UnsupportedEncodingException e)
    {
    }

    return encodedID;
  }  

  /**
   * Apply xliff messages on xdm. 
   */
  @Override
  public XMLDocument applyXLIFF(XMLDocument xdm, XMLDocument xliff)
  {
    if ( xdm == null || xliff == null )
    {
      Logger.log(this, "Input xdm and/or xliff must not be null.", Logger.ERROR );
      throw new NullPointerException("Input xdm and/or xliff must not be null.");
    }
    
    Logger.log(this, "Applying the xliff messages to the xdm.", Logger.STATEMENT );
    applyXLIFFToXDM(xdm, xliff);
    Logger.log(this, "Application is done.", Logger.STATEMENT );

    return xdm;
  }

  /**
   * Apply xliff messages to XDM
   */
  private void applyXLIFFToXDM(XMLDocument xdm, XMLDocument xliff)
  {
    // convert xliff doc to Hashtable
    Hashtable<String, TransUnit> units = CommonXLIFFUtil.XLIFF2TransUnits(xliff);
    
    // get document element of xdm
    XMLElement root = (XMLElement) xdm.getDocumentElement();
 
    // process <description> tag 
    // --------------------------------------------------------------------
    NodeList descNodeList = root.getChildrenByTagName(DESCRIPTION_TAG);

    // xdm must have one <description> tag 
    if ( descNodeList.getLength() == 1 )
    {
      XMLElement descElement = (XMLElement)descNodeList.item(0);

      // check if description exits. if yes, apply xliff msg
      String orgTextContent = descElement.getTextContent();
      // An empty description is left alone, so no translated text is added where the original had
      // none.
      if ( orgTextContent != null && orgTextContent.length() > 0 )
      {
        // The description key is used as-is with no encoding, unlike the prefixed ids.
        TransUnit descUnit = units.get(DESCRIPTION_ID);
        if ( descUnit != null )
        {
          String urlEncodedDesc = "";
          try
          {
            // The translated description is stored URL-encoded, which means the description text
            // in the XDM is held in encoded form.
            urlEncodedDesc = URLEncoder.encode(descUnit.getTargetValue(), "UTF-8");
          }
          catch (UnsupportedEncodingException e)
          {
          }
          descElement.setTextContent(urlEncodedDesc);
          }
        else
          Logger.log(this, 
                     "Translation for <description> doesn't exist in the xliff.", 
                     Logger.EXCEPTION);
      }
    }
    // --------------------------------------------------------------------

    // process <output> tag
    // --------------------------------------------------------------------
    NodeList outputNodeList = root.getChildrenByTagName(OUTPUT_TAG);

    // xdm must have one <output> tag
    if ( outputNodeList.getLength() == 1 )
    {
      XMLElement outputNode = (XMLElement)outputNodeList.item(0);

      // update <group> label
      NodeList groupNodeList = outputNode.getElementsByTagName(GROUP_TAG);
      applyLabelAttrToElements(units, groupNodeList, GROUP_ID_PREFIX);

      // update <element> label
      NodeList elementNodeList = outputNode.getElementsByTagName(ELEMENT_TAG);
      applyLabelAttrToElements(units, elementNodeList, ELEMENT_ID_PREFIX);
    }
    // --------------------------------------------------------------------

    // process <parameters> tag
    // --------------------------------------------------------------------
    NodeList paramsNodeList = root.getChildrenByTagName(PARAMETERS_TAG);

    // <parameters> is optional
    if ( paramsNodeList.getLength() == 1 )
    {
      XMLElement paramsNode = (XMLElement)paramsNodeList.item(0);
      NodeList paramNodeList = paramsNode.getChildrenByTagName(PARAMETER_TAG);
      for ( int i=0; i< paramNodeList.getLength(); i++)
      {
        XMLElement paramElement = (XMLElement)paramNodeList.item(i);
        // Uses the same first-non-text-child rule as extraction, so the label written here is the
        // one that was extracted. If every child is text, the last text node is returned and the
        // cast to XMLElement throws ClassCastException.
        XMLElement child = getFirstChild(paramElement);
        String orgLabelText = child.getAttribute(LABEL_ATTR);
        if ( orgLabelText != null && orgLabelText.length() > 0 )
        {
          String paramName = paramElement.getAttribute(NAME_ATTR);
          // The key is encoded in the same way as during extraction. If the two encodings
          // differed, no lookups would match.
          TransUnit unit = units.get(getEncodedID(PARAMETER_ID_PREFIX+paramName));
          if ( unit != null )
            child.setAttribute(LABEL_ATTR, unit.getTargetValue());
          else
            Logger.log(this, 
                       "Translation for "+paramName+" parameter doesn't exist in the xliff.", 
                       Logger.EXCEPTION);          
        }
      }   
    }
    // --------------------------------------------------------------------
  }

  /**
   * Returns the first child that is NOT a Text object
   */
  private XMLElement getFirstChild(XMLElement element)
  {
    NodeList children = element.getChildNodes();
    XMLNode child = null;
    for (int i = 0; i < children.getLength(); i++)
    {
      child = (XMLNode)children.item(i);
      if ( child instanceof XMLText )
        continue;
      else
        break;
    }
    // if every child is text, the last child is returned.
    return (XMLElement)child;
  }

  /**
   * Apply the translation messages to the "label" attribute of the elements in
   * the nodes.
   */
  private void applyLabelAttrToElements(Hashtable<String, TransUnit> units,  
                                        NodeList nodeList,
                                        String prefix)
  {
    for ( int i=0; i< nodeList.getLength(); i++)
    {
      XMLElement element = (XMLElement)nodeList.item(i);
      String orgLabelText = element.getAttribute(LABEL_ATTR);
      // Elements with an empty or missing label are skipped, so a translation never adds a label
      // where the original had none.
      if ( orgLabelText != null && orgLabelText.length() > 0 )
      {
        String elementName = element.getAttribute(NAME_ATTR);
        TransUnit unit = units.get(getEncodedID(prefix+elementName));
        if ( unit != null )
          element.setAttribute(LABEL_ATTR, unit.getTargetValue());         
        else
          Logger.log(this, 
                     "Translation for "+elementName+" doesn't exist in the xliff.",
                     Logger.EXCEPTION);          
      }
    }  
  }
}

package oracle.xdo.template.fo.xml2xsd;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Process the list of ItemData and generate the minimal XSD.
 *
 */

public class ItemData2Dom 
{
  private ItemData[] mItems;
  private XMLDocument mDoc;
  /**
   * The default is true, so complexTypes get mixed="true" unless setMixed(false) is called.
   */
  private boolean mMixed = true;
  
  private static final String XSD_NS_URI = "http://www.w3.org/2001/XMLSchema";
  private static final String XSD_SCHEMA = "schema";
  private static final String XSD_ELEMENT = "element";
  private static final String XSD_COMPLEX_TYPE = "complexType";
  private static final String XSD_CHOICE = "choice";
  private static final String XSD_SEQUENCE = "sequence";
  private static final String XSD_ATTR_MAXOCCURS = "maxOccurs";
  private static final String XSD_ATTR_MINOCCURS = "minOccurs";
  private static final String XSD_ATTR_NAME = "name";
  private static final String XSD_ATTR_MIXED = "mixed";
  private static final String XSD_ATTR_REF = "ref";
  private static final String XSD_ATTR_TYPE = "type";
  private static final String XSD_VAL_UNBOUNDED = "unbounded";
  private static final String XSD_VAL_ZERO = "0";
  private static final String XSD_VAL_TRUE = "true";
  private static final String XSD_PREFIX = "xsd";
  private static final String XSD_TYPE_STRING = "xsd:string";
  
  /**
   * @param items list of all itemData
   */
  public ItemData2Dom(ItemData[] items) 
  {
    mItems = items;
  }

  /**
   * Gets the document.
   * <ul>
   *  <li>creates the schema root element.
   *  <li>for each distinct element name adds a global element, with a complexType if it has children.
   *  <li>sets the required attributes to each and every element.
   * </ul>    
   */
  public XMLDocument getDocument() 
  {
    mDoc = new XMLDocument();
    Element root = mDoc.createElementNS(XSD_NS_URI, XSD_SCHEMA);
    root.setPrefix(XSD_PREFIX);
    mDoc.appendChild(root);
    // Every item but the model root (which stands for no element) becomes a global element. Items
    // with the same local name under different parents are declared once, with merged children.
    Set declaredNames = new HashSet();
    for( int i=0; i<mItems.length; i++ ) {
      if( !mItems[i].isRoot() && declaredNames.add(mItems[i].getLocalName()) )
        addGlobalElement(root, mItems[i]);
    }
    return mDoc;
  }
  
  /**
   * Sets whether the complexType need to have the mixed attribute.
   * @param mixed
   */
  public void setMixed(boolean mixed) 
  {
    mMixed = mixed;
  }
  
  /**
   * Creates the complexType for each itemData and add the one choice child to this complexType and a same is one sequence.
   * @param parent
   */
  private XMLElement addComplexTypeGroup(Element parent) 
  {
    XMLElement complex = createElement(XSD_COMPLEX_TYPE);
    if( mMixed ) {
      // XML payload may have text nodes
      complex.setAttribute(XSD_ATTR_MIXED, XSD_VAL_TRUE);
    }
    parent.appendChild(complex);
    XMLElement choice = createElement(XSD_CHOICE);
    // A choice with minOccurs 0 and maxOccurs unbounded wrapping a sequence lets children appear
    // in any order, any number of times.
    choice.setAttribute(XSD_ATTR_MINOCCURS, XSD_VAL_ZERO);
    choice.setAttribute(XSD_ATTR_MAXOCCURS, XSD_VAL_UNBOUNDED);
    complex.appendChild(choice);
    XMLElement sequence = createElement(XSD_SEQUENCE);
    choice.appendChild(sequence);
    return sequence;
  }
 

  private void addGlobalElement(Element parent, ItemData item) 
  {
    XMLElement element = createElement(XSD_ELEMENT);
    // Only the local name is used, so namespace information is not carried into the schema.
    element.setAttribute(XSD_ATTR_NAME, item.getLocalName());
    parent.appendChild(element);
    List itemChildren = collectChildren(item.getLocalName());
    if( itemChildren.size() > 0 ) {
      XMLElement sequence = addComplexTypeGroup(element);
      for( int i=0; i<itemChildren.size(); i++ ) {
        addElementRef(sequence, (ItemData)itemChildren.get(i));        
      }
    } else {
      element.setAttribute(XSD_ATTR_TYPE, convertJavaType2XsdType(item.getType()));
    }
  }
  
  private List collectChildren(String name) 
  {
    List children = new ArrayList();
    Set childNames = new HashSet();
    for( int i=0; i<mItems.length; i++ ) {
      if( mItems[i].isRoot() || !name.equals(mItems[i].getLocalName()) )
        continue;
      ItemData[] c = mItems[i].getChildren();
      for( int j=0; j<c.length; j++ ) {
        if( childNames.add(c[j].getLocalName()) )
          children.add(c[j]);
      }
    }
    return children;
  }

  private void addElementRef(Element parent, ItemData item) 
  {
    XMLElement elementRef = createElement(XSD_ELEMENT);
    elementRef.setAttribute(XSD_ATTR_REF, item.getLocalName());
    // Every child reference is optional because the data sample cannot show which children are
    // required.
    elementRef.setAttribute(XSD_ATTR_MINOCCURS, XSD_VAL_ZERO);
    parent.appendChild(elementRef);
  }
  
private XMLElement createElement(String name) 
{
  XMLElement element = (XMLElement)mDoc.createElementNS(XSD_NS_URI, name);
  element.setPrefix(XSD_PREFIX);
  return element;
}
  
  private String convertJavaType2XsdType(Class itemType) 
  {
    // Every Java type maps to xsd:string, because both branches return the same value.
    if( itemType == String.class )
    {
      return XSD_TYPE_STRING;
    }
    else
    {
      return XSD_TYPE_STRING;    
    } 
  }
  
}

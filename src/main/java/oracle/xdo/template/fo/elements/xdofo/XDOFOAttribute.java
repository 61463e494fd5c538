/*
 * Child of an attribute-set element that names one attribute and writes its text value into the
 * enclosing set stored on the area tree.
 */
package oracle.xdo.template.fo.elements.xdofo;

import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.elements.FOObject;
import oracle.xdo.template.fo.elements.IllegalParameterException;

/**
 * xdofo:attribute element
 *
 * <p>Derive from below class:
 * <ul>
 * <li>{@link oracle.xdo.template.fo.elements.FOObject}
 * </ul>
 *
 */
public class XDOFOAttribute extends FOObject {
  /**
   * Name of the enclosing attribute set; the value is stored under this name.
   */
  String mSetName;
  /**
   * Attribute key name, converted through AttrKey.getAttrKey when stored.
   */
  String mAttrName;

  public XDOFOAttribute() {
  }

  /**
   * Does not call the parent init; it takes the area tree and the set name straight from the
   * enclosing attribute-set, and any other parent throws.
   */
  public void init(FOObject parentObj, SimpleProperties prop) {
    if(!(parentObj instanceof XDOFOAttributeSet)) {
      throw new IllegalParameterException("xdofo:attribute element must be under xdofo:attribute-set element.");
    }
    XDOFOAttributeSet aSet = (XDOFOAttributeSet)parentObj;
    mATree = aSet.mATree;
    mSetName = aSet.mName;

    mAttrName = prop.getProperty(AttrKey.FO_NAME);
    setParent(parentObj);
  }

  /**
   * Stores the trimmed text, so " 10pt " is recorded as "10pt" under this element's attribute in
   * the parent's set.
   */
  public void setAttribute(String val) {
    mATree.putAttribute(mSetName, AttrKey.getAttrKey(mAttrName), val.trim());
  }
}

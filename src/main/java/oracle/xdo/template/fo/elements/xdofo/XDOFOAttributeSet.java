/*
 * Top-level element that creates a named attribute set on the area tree when it is initialised.
 * Its attribute children then fill in entries under the same name.
 */
package oracle.xdo.template.fo.elements.xdofo;

import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.elements.FOObject;
import oracle.xdo.template.fo.elements.FORoot;
import oracle.xdo.template.fo.elements.IllegalParameterException;

/**
 * xdofo:attribute-set element
 *
 * <p>Derive from below class:
 * <ul>
 * <li>{@link oracle.xdo.template.fo.elements.FOObject}
 * </ul>
 *
 */
public class XDOFOAttributeSet extends FOObject {
  String mName;

  public XDOFOAttributeSet() {
  }

  public void init(FOObject parentObj, SimpleProperties prop) {
    // Must sit directly under fo:root, because its area tree is taken from that root.
    if(!(parentObj instanceof FORoot)) {
      throw new IllegalParameterException("xdofo:attribute-set element must be under fo:root element.");
    }
    FORoot root = (FORoot)parentObj;
    mATree = root.mATree;

    // name
    mName = prop.getProperty(AttrKey.FO_NAME);
    // The set is created before any entry is put into it, and the same order holds for the child
    // attributes that follow.
    mATree.createAttributeSet(mName);

    // uses
    String val = prop.getProperty(AttrKey.FO_XDOFO_USE_ATTRIBUTE_SETS);
    // The use-attribute-sets value is stored as an ordinary entry of the new set, beside the
    // attributes that children add.
    mATree.putAttribute(mName, AttrKey.FO_XDOFO_USE_ATTRIBUTE_SETS, val);

    setParent(parentObj);
    // Content comes only from the attribute children, so text is not allowed.
    mCanHaveText = false;
  }
}

package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.SimpleProperties;

/**
 * fo:root: holds the layout-master-set, attribute sets and the page sequences.
 */
public class FORoot extends FOObject
{
  public FOLayoutMasterSet mMasterSet;

  public FORoot(AreaTree aTree)
  {
    mATree = aTree;
  }

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    // The root never has a parent; null is passed whatever parentObj is.
    super.init(null, prop);
  }
}

package oracle.xdo.template.fo.area.xdofo;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * A catalog index record (xdofo:catalog-index-info): like a document index entry, a named
 * destination where it stands.
 */
public class CatalogIndexInfoArea extends DocIndexArea
{
  /**
   * Adds nothing to DocIndexArea; only the class differs.
   */
  public CatalogIndexInfoArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
  }
}

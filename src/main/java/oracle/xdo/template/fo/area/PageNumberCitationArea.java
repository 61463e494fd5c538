package oracle.xdo.template.fo.area;

import oracle.xdo.template.fo.IDManager;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Page number of the page an id is on (fo:page-number-citation); resolved once the id is placed.
 */
public class PageNumberCitationArea extends PageNumber
{
  public String mRefId;

  public PageNumberCitationArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop, String refId)
  {
    super(aTree, aInfo, prop);
    mRefId = refId;
  }

  /**
   * Sets the number from the id registry; false when the id is not placed. An id
   * "xdo-page-reference:label" (book tables of contents) shows its label.
   */
  public boolean resolve(IDManager idMgr)
  {
    // Book table-of-contents references carry their label in the id itself, so they resolve at
    // once without the registry.
    if (mRefId.startsWith("xdo-page-reference:"))
    {
      setData(mRefId.substring("xdo-page-reference:".length()), true);
      return true;
    }
    IDManager.IDInfo info = idMgr.getIDInfo(mRefId);
    // Unknown id, or a page still negative because the id is not yet placed: nothing is set and
    // false is returned.
    if (info == null || info.mPage < 0)
      return false;
    // Takes the number format recorded with the id along with its page number.
    mFormat = info.mFormat;
    setData(String.valueOf(info.mPage), true);
    return true;
  }
}

/*
 * Reads the page size and page margins of a simple page master at init and registers it by
 * master-name with its layout-master-set; the region rectangles are computed from these on
 * request. Lengths are millipoints, and a missing, auto or indefinite size falls back to 612000 by
 * 792000, which is 612pt by 792pt.
 */
package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.Margin;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.util.Convert;

/**
 * fo:simple-page-master: page size, page margins and the regions (millipoints).
 */
public class FOSimplePageMaster extends FOObject
{
  public int mWidth;
  public int mHeight;
  public int mTop, mBottom, mLeft, mRight;

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    super.init(parentObj, prop);
    mWidth = length(AttrKey.FO_PAGE_WIDTH, 612000);
    mHeight = length(AttrKey.FO_PAGE_HEIGHT, 792000);
    Margin m = new Margin(mProperties, null);
    mTop = Margin.value(m.mMarginTop);
    mBottom = Margin.value(m.mMarginBottom);
    mLeft = Margin.value(m.mMarginLeft);
    mRight = Margin.value(m.mMarginRight);
    if (parentObj instanceof FOLayoutMasterSet)
      ((FOLayoutMasterSet) parentObj).register(mProperties.getProperty(AttrKey.FO_MASTER_NAME), this);
  }

  private int length(AttrKey key, int def)
  {
    String v = mProperties.getProperty(key);
    return v == null || v.equals("auto") || v.equals("indefinite") ? def : Convert.convertLength(v);
  }

  /**
   * Returns the first child region of that type, or null if there is none.
   */
  public FORegion getRegion(String type)
  {
    for (int i = 0; i < mChildren.size(); i++)
    {
      FOObject c = (FOObject) mChildren.elementAt(i);
      if (c instanceof FORegion && ((FORegion) c).mType.equals(type))
        return (FORegion) c;
    }
    return null;
  }

  /** Rectangle of the body region in page coordinates. */
  public AreaRectangle getBodyRect()
  {
    // The page minus its margins, narrowed again by region-body's margins. E.g. a 612000 wide page
    // with 36000 left and right margins gives 540000; a region-body margin-left of 18000 moves x
    // to 54000 and leaves a width of 522000.
    AreaRectangle r = new AreaRectangle(mLeft, mTop, mWidth - mLeft - mRight, mHeight - mTop - mBottom);
    FORegion body = getRegion("region-body");
    if (body != null)
    {
      Margin m = new Margin(body.mProperties, null);
      r.x += Margin.value(m.mMarginLeft);
      r.y += Margin.value(m.mMarginTop);
      r.width -= Margin.value(m.mMarginLeft) + Margin.value(m.mMarginRight);
      r.height -= Margin.value(m.mMarginTop) + Margin.value(m.mMarginBottom);
    }
    return r;
  }

  /** Rectangle of region-before or region-after in page coordinates, or null. */
  public AreaRectangle getRegionRect(String type)
  {
    FORegion reg = getRegion(type);
    if (reg == null)
      return null;
    // A region without extent has zero thickness.
    int extent = Convert.convertLength(reg.mProperties.getProperty(AttrKey.FO_EXTENT, "0pt"));
    int w = mWidth - mLeft - mRight;
    // before and after are strips at the top and bottom of the page's content box, start a strip
    // on its left; any other type is taken as region-end on the right.
    if (type.equals("region-before"))
      return new AreaRectangle(mLeft, mTop, w, extent);
    if (type.equals("region-after"))
      return new AreaRectangle(mLeft, mHeight - mBottom - extent, w, extent);
    if (type.equals("region-start"))
      return new AreaRectangle(mLeft, mTop, extent, mHeight - mTop - mBottom);
    return new AreaRectangle(mWidth - mRight - extent, mTop, extent, mHeight - mTop - mBottom);
  }
}

/*
 * Represents one page and its regions, all placed in page coordinates in millipoints, so
 * calculateAbsolutePosition does nothing. addRegion makes the page the parent of each region and
 * remembers the body region. doOutput starts a new page in the generator and then draws the
 * regions in the order they were added. doFlowOutput first emits the before and after regions,
 * then starts the page with margins worked out from where the regions lie, then emits the body.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.flowgenerator.PageInfo;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.CombinedRectangle;

/**
 * One page: its size and its regions, all in page coordinates (millipoints).
 */
public class PageArea extends AreaObject
{
  public int mPageNumber;
  public RegionArea mBody;
  /**
   * Page margins in millipoints, used by flow output when a body, before or after region is
   * missing.
   */
  private int mTopMargin, mBottomMargin, mLeftMargin, mRightMargin;

  public PageArea(int pageNumber, int width, int height, int top, int bottom, int left, int right)
  {
    mPageNumber = pageNumber;
    mCombinedRect = new CombinedRectangle(new AreaRectangle(0, 0, width, height), null, null, null, 0);
    mTopMargin = top;
    mBottomMargin = bottom;
    mLeftMargin = left;
    mRightMargin = right;
  }

  public void addRegion(RegionArea region)
  {
    region.mParent = this;
    // A later body region replaces an earlier one as mBody, but both stay among the children.
    if (region.mRegionType == RegionArea.BODY)
      mBody = region;
    mChildren.addElement(region);
  }

  public RegionArea getRegion(byte type)
  {
    for (int i = 0; i < mChildren.size(); i++)
    {
      // The cast needs every child to be a RegionArea; getRegion returns the first region of that
      // type.
      RegionArea r = (RegionArea) mChildren.elementAt(i);
      if (r.mRegionType == type)
        return r;
    }
    return null;
  }

  /** Regions are placed in page coordinates already. */
  public void calculateAbsolutePosition()
  {
  }

  public void doOutput(Generator gen)
  {
    // The page has to be started before anything is drawn on it; sizes go to the generator in
    // points.
    gen.newPage(mCombinedRect.getAreaWidth() / 1000f, mCombinedRect.getAreaHeight() / 1000f);
    beginArea(gen);
    for (int i = 0; i < mChildren.size(); i++)
      ((AreaObject) mChildren.elementAt(i)).doOutput(gen);
    endArea(gen);
  }

  /**
   * Flow output: header and footer, then the page (size and margins, which take the header and
   * footer in), then the body content.
   */
  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    RegionArea before = getRegion(RegionArea.BEFORE);
    RegionArea after = getRegion(RegionArea.AFTER);
    if (before != null)
      before.doFlowOutput(gen);
    if (after != null)
      after.doFlowOutput(gen);
    float bodyTop = mBody == null ? mTopMargin : mBody.mCombinedRect.getAreaY();
    // The bottom margin is the gap under the body: a 792000 high page with the body at 72000 and
    // 648000 high gives 72000, that is 72pt.
    float bodyBottom = mBody == null ? mBottomMargin
        : mCombinedRect.getAreaHeight() - mBody.mCombinedRect.getAreaY() - mBody.mCombinedRect.getAreaHeight();
    // The header distance is the before region's top, and the footer distance is the gap under the
    // after region; without them the margins are used.
    gen.newPage(new PageInfo(mCombinedRect.getAreaWidth() / 1000f, mCombinedRect.getAreaHeight() / 1000f,
                             bodyTop / 1000f, bodyBottom / 1000f, mLeftMargin / 1000f,
                             mRightMargin / 1000f, before == null ? mTopMargin / 1000f
                             : before.mCombinedRect.getAreaY() / 1000f,
                             after == null ? mBottomMargin / 1000f
                             : (mCombinedRect.getAreaHeight() - after.mCombinedRect.getAreaY()
                                - after.mCombinedRect.getAreaHeight()) / 1000f));
    // The body comes after newPage so that its content lands on this page.
    if (mBody != null)
      mBody.doFlowOutput(gen);
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.PAGE;
  }
}

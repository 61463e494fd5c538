/*
 * Lays out a whole page sequence when end() is called. The main flow goes into one very tall
 * galley region as wide as the first master's body, PageBreaker cuts the galley at the masters'
 * body heights, and each slice is moved into the body of a new page. A first pass over all slices
 * gives every id its page, so that the second pass can resolve citations of later pages while it
 * fills page numbers, gathers markers, lays out the static regions and writes each page. The
 * layout master set is found through the nearest FORoot ancestor.
 */
package oracle.xdo.template.fo.elements;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.MarkerArea;
import oracle.xdo.template.fo.area.PageArea;
import oracle.xdo.template.fo.area.PageBreaker;
import oracle.xdo.template.fo.area.PageNumber;
import oracle.xdo.template.fo.area.PageNumberCitationArea;
import oracle.xdo.template.fo.area.RegionArea;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.Direction;
import oracle.xdo.template.fo.datatype.Edge;

/**
 * fo:page-sequence. When it ends, its flow is laid out in one column as wide as the page body,
 * broken into pages (masters chosen per page), and each page is written with its static content.
 * Flow generators get a new page at forced breaks only.
 */
public class FOPageSequence extends FOObject
{
  /**
   * Height of the galley, of each page when a flow generator is used, and the end of the last page
   * slice; being a quarter of Integer.MAX_VALUE, a few of them can be added without int overflow.
   */
  private static final int GALLEY_HEIGHT = Integer.MAX_VALUE / 4;

  public void end()
  {
    layout(mATree);
  }

  /**
   * Walks up the parents to the FORoot; throws ReferenceNotFoundException if there is none or it
   * has no layout-master-set.
   */
  private FOLayoutMasterSet masters()
  {
    FOObject p = mParent;
    while (p != null && !(p instanceof FORoot))
      p = p.mParent;
    if (p == null || ((FORoot) p).mMasterSet == null)
      throw new ReferenceNotFoundException("fo:layout-master-set is not defined.");
    return ((FORoot) p).mMasterSet;
  }

  public void layout(AreaTree aTree)
  {
    FOLayoutMasterSet lms = masters();
    String ref = mProperties.getProperty(AttrKey.FO_MASTER_REFERENCE);
    aTree.mFormat = mProperties.getProperty(AttrKey.FO_FORMAT, "1");
    String init = mProperties.getProperty(AttrKey.FO_INITIAL_PAGE_NUMBER);
    // Only a value starting with a digit sets the initial page number; a keyword such as auto
    // leaves the numbering as it is.
    if (init != null && Character.isDigit(init.trim().charAt(0)))
      aTree.setInitialPageNumber(Integer.parseInt(init.trim()));

    FOFlow flow = null;
    Hashtable<String, FOFlow> statics = new Hashtable<String, FOFlow>();
    // Static-content flows are kept by flow name for the regions; if more than one main flow is
    // present, the last one is used.
    for (int i = 0; i < mChildren.size(); i++)
    {
      Object c = mChildren.elementAt(i);
      if (c instanceof FOFlow)
      {
        FOFlow f = (FOFlow) c;
        if (f.mStatic)
          statics.put(f.getFlowName(), f);
        else
          flow = f;
      }
    }

    // Numbering continues from the tree: if the current page number is 4, the first page of this
    // sequence is 5.
    int firstNumber = aTree.getCurPageNumber() + 1;
    FOSimplePageMaster first = lms.getPageMaster(ref, 0, firstNumber, false);
    AreaRectangle body = first.getBodyRect();
    Edge edge = new Edge(mProperties);
    RegionArea galley = new RegionArea(RegionArea.BODY, "xsl-region-body",
                                       new AreaRectangle(0, 0, body.width, GALLEY_HEIGHT),
                                       new Direction(edge), edge);
    // The flow is laid out against the galley's rectangle, which is popped again afterwards so
    // static content gets its own.
    aTree.pushReferenceArea(galley.mCombinedRect);
    if (flow != null)
      new LineBuilder(aTree, flow, galley).layoutChildren(flow.getChildren());
    aTree.popReferenceArea();

    boolean flowOut = aTree.mGenerator instanceof FlowLayoutGenerator;
    // Body heights of the first eight pages, with the smallest passed to PageBreaker; a flow
    // generator gets GALLEY_HEIGHT for each, so only forced breaks start a page.
    int[] heights = new int[8];
    int min = Integer.MAX_VALUE;
    for (int i = 0; i < heights.length; i++)
      min = Math.min(min, heights[i] = flowOut ? GALLEY_HEIGHT
                                       : lms.getPageMaster(ref, i, firstNumber + i, false).getBodyRect().height);
    PageBreaker pb = new PageBreaker(galley, min);
    int[] starts = pb.getPageStarts(heights);
    int n = starts.length;
    // ids first, so that citations of later pages resolve
    for (int k = 0; k < n; k++)
      for (AreaObject a : pb.getPage(starts[k], k + 1 < n ? starts[k + 1] : GALLEY_HEIGHT))
        setPages(aTree, a, firstNumber + k);
    for (int k = 0; k < n; k++)
    {
      // The master is chosen again, now with last set on the final page, so it may differ from the
      // one whose height was used to break that page.
      FOSimplePageMaster m = lms.getPageMaster(ref, k, firstNumber + k, k == n - 1);
      PageArea page = newPage(aTree, m);
      List<FOMarker> markers = new ArrayList<FOMarker>();
      // A slice runs from its start to the next page's start; the last one runs to GALLEY_HEIGHT.
      for (AreaObject a : pb.getPage(starts[k], k + 1 < n ? starts[k + 1] : GALLEY_HEIGHT))
      {
        numbers(aTree, a, page.mPageNumber, markers);
        a.mParent = page.mBody;
        page.mBody.mChildren.addElement(a);
      }
      // Markers are set before the static content so that retrieve-marker finds those of this
      // page.
      aTree.setPageMarkers(markers);
      staticContent(aTree, page, m, statics);
      aTree.outputPage();
    }
  }

  /**
   * column-count defaults to 1 and is kept at least 1; column-gap defaults to 12pt, which is the
   * 12000 millipoints used when there is no region-body.
   */
  private PageArea newPage(AreaTree aTree, FOSimplePageMaster m)
  {
    FORegion body = m.getRegion("region-body");
    byte cols = 1;
    int gap = 12000;
    if (body != null)
    {
      cols = (byte) Math.max(1, oracle.xdo.template.fo.util.Convert.convertInt(
               body.mProperties.getProperty(AttrKey.FO_COLUMN_COUNT, "1")));
      gap = oracle.xdo.template.fo.util.Convert.convertLength(
               body.mProperties.getProperty(AttrKey.FO_COLUMN_GAP, "12pt"));
    }
    return aTree.newPage(m.mWidth, m.mHeight, m.mTop, m.mBottom, m.mLeft, m.mRight,
                         m.getBodyRect(), cols, gap, mProperties.getProperty(AttrKey.FO_WRITING_MODE));
  }

  /**
   * Lays out each side region that has both a rectangle and a static-content flow of its
   * region-name; unsetRenderStatus lets the same flow be laid out afresh on every page.
   */
  private void staticContent(AreaTree aTree, PageArea page, FOSimplePageMaster m,
                             Hashtable<String, FOFlow> statics)
  {
    String[] types = { "region-before", "region-after", "region-start", "region-end" };
    byte[] kinds = { RegionArea.BEFORE, RegionArea.AFTER, RegionArea.START, RegionArea.END };
    for (int i = 0; i < types.length; i++)
    {
      FORegion reg = m.getRegion(types[i]);
      if (reg == null)
        continue;
      FOFlow sc = statics.get(reg.getRegionName());
      AreaRectangle r = m.getRegionRect(types[i]);
      if (sc == null || r == null)
        continue;
      sc.unsetRenderStatus();
      Edge edge = new Edge(sc.mProperties);
      RegionArea area = new RegionArea(kinds[i], reg.getRegionName(), r, new Direction(edge), edge);
      aTree.pushReferenceArea(area.mCombinedRect);
      new LineBuilder(aTree, sc, area).layoutChildren(sc.getChildren());
      aTree.popReferenceArea();
      page.addRegion(area);
    }
  }

  private static void setPages(AreaTree aTree, AreaObject a, int page)
  {
    String id = a.getId();
    if (id != null)
      aTree.mIdMgr.setPage(id, page);
    for (int i = 0; i < a.mChildren.size(); i++)
      setPages(aTree, (AreaObject) a.mChildren.elementAt(i), page);
  }

  /**
   * Walks the slice depth first, so markers are gathered in document order. A citation is also a
   * PageNumber, so it is tested first; the else keeps it from getting its own page number instead
   * of the cited one.
   */
  private static void numbers(AreaTree aTree, AreaObject a, int page, List<FOMarker> markers)
  {
    if (a instanceof MarkerArea)
      markers.add(((MarkerArea) a).mMarker);
    if (a instanceof PageNumberCitationArea)
      ((PageNumberCitationArea) a).resolve(aTree.mIdMgr);
    else if (a instanceof PageNumber)
      ((PageNumber) a).setData(String.valueOf(page), true);
    for (int i = 0; i < a.mChildren.size(); i++)
      numbers(aTree, (AreaObject) a.mChildren.elementAt(i), page, markers);
  }
}

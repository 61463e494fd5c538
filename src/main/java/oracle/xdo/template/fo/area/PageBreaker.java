package oracle.xdo.template.fo.area;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.fo.datatype.Status;

/**
 * Breaks the content of a flow, laid out in one column of unlimited height (the galley), into
 * pages: a page ends before the first line (or other unbreakable area) that does not fit the body
 * height, or before an area with a break-before. Each page then gets copies of the areas (or
 * parts of areas) that fall on it.
 */
public class PageBreaker
{
  private AreaObject mGalley;
  // top, bottom, forced break, keep with next, height of the table header repeated above it
  private List<int[]> mLeaves = new ArrayList<int[]>();
  /**
   * Height of the table header repeated above the rows being collected.
   */
  private int mHeader;
  /**
   * Extra height that the last copy call added for repeated headers; reset before each copy.
   */
  private int mGrowth;

  private int mMaxKeep;

  /** keepHeight: the highest a keep-together area may be to be moved whole to the next page */
  public PageBreaker(AreaObject galley, int keepHeight)
  {
    mGalley = galley;
    mMaxKeep = keepHeight;
    // Origin is the galley's content top relative to its area top.
    collect(galley, galley.mCombinedRect.getContentY() - galley.mCombinedRect.getAreaY(), false);
  }

  private boolean isLeaf(AreaObject a)
  {
    // Leaves are never split across pages: keep-together areas no higher than mMaxKeep, childless
    // areas, lines, graphics and table rows. Other areas are opened into their children.
    return a.mKeepTogether && a.mCombinedRect.getAreaHeight() <= mMaxKeep || a.mChildren.isEmpty() || a instanceof LineArea || a instanceof GraphicArea || a instanceof TableRow;
  }

  // originY: absolute y of the content box of parent
  private void collect(AreaObject parent, int originY, boolean pendingBreak)
  {
    for (int i = 0; i < parent.mChildren.size(); i++)
    {
      AreaObject a = (AreaObject) parent.mChildren.elementAt(i);
      int top = originY + a.mCombinedRect.getAreaY();
      // A break-before on a container passes to its first child only.
      boolean brk = pendingBreak || a.mBreakBefore != Status.ST_OK;
      pendingBreak = false;
      if (isLeaf(a))
        mLeaves.add(new int[] { top, top + a.mCombinedRect.getAreaHeight(), brk ? 1 : 0,
                                a.mKeepWithNext ? 1 : 0, a instanceof TableRow ? mHeader : 0 });
      else
      {
        // Rows in a table body get the header height; nested tables, headers and footers reset it,
        // and it is restored afterwards.
        int outer = mHeader;
        if (a instanceof TableArea)
          mHeader = 0;
        else if (a instanceof TableHeader || a instanceof TableFooter)
          mHeader = 0;
        else if (a instanceof TableBody && parent instanceof TableArea)
          mHeader = headerHeight((TableArea) parent);
        collect(a, top + a.mCombinedRect.getContentY() - a.mCombinedRect.getAreaY(), brk);
        mHeader = outer;
      }
    }
  }

  private static TableHeader header(AreaObject table)
  {
    for (int i = 0; i < table.mChildren.size(); i++)
      if (table.mChildren.elementAt(i) instanceof TableHeader)
        return (TableHeader) table.mChildren.elementAt(i);
    return null;
  }

  private static int headerHeight(TableArea table)
  {
    TableHeader h = header(table);
    // 0 without a header or when the header is omitted at breaks.
    return h == null || table.mOmitHeaderAtBreak ? 0 : h.mCombinedRect.getAreaHeight();
  }

  /**
   * The y (in the galley) where each page starts; bodyHeights gives the body height of page i
   * (the last value for the pages after).
   */
  public int[] getPageStarts(int[] bodyHeights)
  {
    List<Integer> starts = new ArrayList<Integer>();
    int s = 0;
    int reserve = 0;
    starts.add(0);
    for (int i = 0; i < mLeaves.size(); i++)
    {
      int[] l = mLeaves.get(i);
      // Uses the height of the current page; pages beyond the array use the last value.
      int h = bodyHeights[Math.min(starts.size() - 1, bodyHeights.length - 1)];
      // A leaf that already starts the page never breaks again, so a leaf higher than the page
      // stays there instead of looping. Otherwise it breaks on a forced break or when its bottom
      // plus the repeated header passes the height.
      boolean newPage = l[0] > s && (l[2] == 1 || l[1] - s + reserve > h);
      if (newPage)
      {
        int start = l[0];
        int first = i;
        // a keep-with-next area before the break goes to the new page as well
        if (l[2] == 0 && i > 0 && mLeaves.get(i - 1)[3] == 1 && mLeaves.get(i - 1)[0] > s)
        {
          start = mLeaves.get(i - 1)[0];
          first = i - 1;
        }
        s = start;
        // a table going on to the page repeats its header there
        reserve = mLeaves.get(first)[4];
        starts.add(s);
      }
    }
    int[] r = new int[starts.size()];
    for (int i = 0; i < r.length; i++)
      r[i] = starts.get(i);
    return r;
  }

  /**
   * Copies of the galley's areas on the part from s to e, moved up so that s is at the top, for
   * the body region of a page.
   */
  public List<AreaObject> getPage(int s, int e)
  {
    List<AreaObject> out = new ArrayList<AreaObject>();
    int origin = mGalley.mCombinedRect.getContentY() - mGalley.mCombinedRect.getAreaY();
    int extra = 0;
    for (int i = 0; i < mGalley.mChildren.size(); i++)
    {
      // copy reports the height it added through mGrowth.
      mGrowth = 0;
      AreaObject a = copy((AreaObject) mGalley.mChildren.elementAt(i), origin, s, e);
      if (a != null)
      {
        // Moves the part to the page top and below the growth of the copies before it.
        a.mCombinedRect.moveLocation(0, extra - s);
        extra += mGrowth;
        // Top-level copies are handed over without a parent.
        a.mParent = null;
        out.add(a);
      }
    }
    return out;
  }

  private static AreaObject deepCopy(AreaObject a)
  {
    AreaObject c = a.copyForPage();
    for (int i = 0; i < a.mChildren.size(); i++)
    {
      AreaObject k = deepCopy((AreaObject) a.mChildren.elementAt(i));
      k.mParent = c;
      c.mChildren.addElement(k);
    }
    return c;
  }

  private AreaObject copy(AreaObject a, int originY, int s, int e)
  {
    int top = originY + a.mCombinedRect.getAreaY();
    int bottom = top + a.mCombinedRect.getAreaHeight();
    // A leaf goes whole to the part its top falls on, even when its bottom is past e.
    if (isLeaf(a))
      return top >= s && top < e ? deepCopy(a) : null;
    // Containers outside the part are skipped.
    if (bottom <= s || top >= e)
      return null;
    AreaObject c = a.copyForPage();
    int contentOrigin = top + a.mCombinedRect.getContentY() - a.mCombinedRect.getAreaY();
    int extra = 0;
    for (int i = 0; i < a.mChildren.size(); i++)
    {
      mGrowth = 0;
      AreaObject k = copy((AreaObject) a.mChildren.elementAt(i), contentOrigin, s, e);
      if (k != null)
      {
        k.mCombinedRect.moveLocation(0, extra);
        extra += mGrowth;
        k.mParent = c;
        c.mChildren.addElement(k);
      }
    }
    // A container with no child on this part is dropped.
    if (c.mChildren.isEmpty())
      return null;
    TableHeader th = a instanceof TableArea && !((TableArea) a).mOmitHeaderAtBreak ? header(a) : null;
    // The header is repeated only when it lies above s, that is, when the table began on an
    // earlier page.
    if (th != null && contentOrigin + th.mCombinedRect.getAreaY() < s)
    {
      // the table began on an earlier page: its header goes on top of this part again
      AreaObject h = deepCopy(th);
      int hh = h.mCombinedRect.getAreaHeight();
      for (int i = 0; i < c.mChildren.size(); i++)
        ((AreaObject) c.mChildren.elementAt(i)).mCombinedRect.moveLocation(0, hh);
      // s - contentOrigin is the page top in the container's content coordinates.
      h.mCombinedRect.setAreaLocation(h.mCombinedRect.getAreaX(), s - contentOrigin);
      h.mParent = c;
      c.mChildren.insertElementAt(h, 0);
      extra += hh;
    }
    // cut the area at the page edges; its children keep their place
    int newTop = Math.max(top, s);
    int newBottom = Math.min(bottom, e);
    int d = newTop - top;
    if (d != 0 || newBottom != bottom || extra != 0)
    {
      c.mCombinedRect.moveLocation(0, d);
      // Height is the visible part plus any repeated header. An area from 10000 to 50000 cut at s
      // = 30000 moves down 20000 to a height of 20000, and its children move up 20000 to keep
      // their place.
      c.mCombinedRect.setAreaHeight(newBottom - newTop + extra);
      for (int i = 0; i < c.mChildren.size(); i++)
        ((AreaObject) c.mChildren.elementAt(i)).mCombinedRect.moveLocation(0, -d);
    }
    // The caller moves the following siblings down by this growth.
    mGrowth = extra;
    return c;
  }
}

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
  private List<int[]> mLeaves = new ArrayList<int[]>();   // top, bottom, forced break, keep with next

  public PageBreaker(AreaObject galley)
  {
    mGalley = galley;
    collect(galley, galley.mCombinedRect.getContentY() - galley.mCombinedRect.getAreaY(), false);
  }

  private static boolean isLeaf(AreaObject a)
  {
    return a.mChildren.isEmpty() || a instanceof LineArea || a instanceof GraphicArea || a instanceof TableRow;
  }

  // originY: absolute y of the content box of parent
  private void collect(AreaObject parent, int originY, boolean pendingBreak)
  {
    for (int i = 0; i < parent.mChildren.size(); i++)
    {
      AreaObject a = (AreaObject) parent.mChildren.elementAt(i);
      int top = originY + a.mCombinedRect.getAreaY();
      boolean brk = pendingBreak || a.mBreakBefore != Status.ST_OK;
      pendingBreak = false;
      if (isLeaf(a))
        mLeaves.add(new int[] { top, top + a.mCombinedRect.getAreaHeight(), brk ? 1 : 0, a.mKeepWithNext ? 1 : 0 });
      else
        collect(a, top + a.mCombinedRect.getContentY() - a.mCombinedRect.getAreaY(), brk);
    }
  }

  /**
   * The y (in the galley) where each page starts; bodyHeights gives the body height of page i
   * (the last value for the pages after).
   */
  public int[] getPageStarts(int[] bodyHeights)
  {
    List<Integer> starts = new ArrayList<Integer>();
    int s = 0;
    starts.add(0);
    for (int i = 0; i < mLeaves.size(); i++)
    {
      int[] l = mLeaves.get(i);
      int h = bodyHeights[Math.min(starts.size() - 1, bodyHeights.length - 1)];
      boolean newPage = l[0] > s && (l[2] == 1 || l[1] - s > h);
      if (newPage)
      {
        int start = l[0];
        // a keep-with-next area before the break goes to the new page as well
        if (l[2] == 0 && i > 0 && mLeaves.get(i - 1)[3] == 1 && mLeaves.get(i - 1)[0] > s)
          start = mLeaves.get(i - 1)[0];
        s = start;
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
    for (int i = 0; i < mGalley.mChildren.size(); i++)
    {
      AreaObject a = copy((AreaObject) mGalley.mChildren.elementAt(i), origin, s, e);
      if (a != null)
      {
        a.mCombinedRect.moveLocation(0, -s);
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
    if (isLeaf(a))
      return top >= s && top < e ? deepCopy(a) : null;
    if (bottom <= s || top >= e)
      return null;
    AreaObject c = a.copyForPage();
    int contentOrigin = top + a.mCombinedRect.getContentY() - a.mCombinedRect.getAreaY();
    for (int i = 0; i < a.mChildren.size(); i++)
    {
      AreaObject k = copy((AreaObject) a.mChildren.elementAt(i), contentOrigin, s, e);
      if (k != null)
      {
        k.mParent = c;
        c.mChildren.addElement(k);
      }
    }
    if (c.mChildren.isEmpty())
      return null;
    // cut the area at the page edges; its children keep their place
    int newTop = Math.max(top, s);
    int newBottom = Math.min(bottom, e);
    int d = newTop - top;
    if (d != 0 || newBottom != bottom)
    {
      c.mCombinedRect.moveLocation(0, d);
      c.mCombinedRect.setAreaHeight(newBottom - newTop);
      for (int i = 0; i < c.mChildren.size(); i++)
        ((AreaObject) c.mChildren.elementAt(i)).mCombinedRect.moveLocation(0, -d);
    }
    return c;
  }
}

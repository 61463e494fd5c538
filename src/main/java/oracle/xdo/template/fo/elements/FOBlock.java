/*
 * Lays out a block-level object. doLayout first honours a pending break-before by returning its
 * status with no area. It then creates or resumes a BlockArea, lets LineBuilder place the
 * children, and adds a break-after status only when the layout ended with ST_OK. Break and keep
 * values are read once in init from the own properties, and unsetRenderStatus clears the resume
 * state of this object and its descendants.
 */
package oracle.xdo.template.fo.elements;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.BlockArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;

/**
 * fo:block and the base of block-level objects. Block children stack below each other; text and
 * inline children are broken into lines.
 */
public class FOBlock extends FOObject implements FOLayoutable
{
  /**
   * These are pending break codes. mBeforeBreak is reset to ST_OK once returned, so the
   * break-before is taken only once.
   */
  public byte mBeforeBreak = Status.ST_OK;
  public byte mAfterBreak = Status.ST_OK;

  protected byte mKeepWithLine, mKeepWithColumn, mKeepWithPage;
  protected byte mKeepWithNextLine, mKeepWithNextColumn, mKeepWithNextPage;

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    super.init(parentObj, prop);
    mCanHaveText = true;
    mStackDir = BLOCKDIR;
    mBeforeBreak = breakCode(mProperties.getOwnProperty(AttrKey.FO_BREAK_BEFORE),
                             mProperties.getOwnProperty(AttrKey.FO_PAGE_BREAK_BEFORE), true);
    mAfterBreak = breakCode(mProperties.getOwnProperty(AttrKey.FO_BREAK_AFTER),
                            mProperties.getOwnProperty(AttrKey.FO_PAGE_BREAK_AFTER), false);
    mKeepWithPage = keep(mProperties.getOwnProperty(AttrKey.FO_KEEP_TOGETHER_WITHIN_PAGE),
                         mProperties.getOwnProperty(AttrKey.FO_KEEP_TOGETHER));
    mKeepWithNextPage = keep(mProperties.getOwnProperty(AttrKey.FO_KEEP_WITH_NEXT_WITHIN_PAGE),
                             mProperties.getOwnProperty(AttrKey.FO_KEEP_WITH_NEXT));
  }

  private static byte breakCode(String v, String css, boolean before)
  {
    // CSS page-break values map to XSL ones (always to page, left to even-page, right to odd-page)
    // and apply only when the XSL break property is unset.
    if (v == null && css != null)
      v = css.equals("always") ? "page" : css.equals("left") ? "even-page"
        : css.equals("right") ? "odd-page" : null;
    if (v == null)
      return Status.ST_OK;
    if (v.equals("page"))
      return before ? Status.ST_BREAK_PAGE_BEFORE : Status.ST_BREAK_PAGE_AFTER;
    if (v.equals("even-page"))
      return before ? Status.ST_BREAK_EVENPAGE_BEFORE : Status.ST_BREAK_EVENPAGE_AFTER;
    if (v.equals("odd-page"))
      return before ? Status.ST_BREAK_ODDPAGE_BEFORE : Status.ST_BREAK_ODDPAGE_AFTER;
    if (v.equals("column"))
      return before ? Status.ST_BREAK_COLUMN_BEFORE : Status.ST_BREAK_COLUMN_AFTER;
    return Status.ST_OK;
  }

  private static byte keep(String v1, String v2)
  {
    String v = v1 != null ? v1 : v2;
    if (v == null || v.equals("auto"))
      return KEEP_AUTO;
    // The within-page property beats the general one, and a missing or "auto" value gives
    // KEEP_AUTO. An integer strength is clamped to 1-127 to fit a byte, e.g. 500 becomes 127 and 0
    // becomes 1.
    return v.equals("always") ? KEEP_ALWAYS : (byte) Math.max(1, Math.min(127, oracle.xdo.template.fo.util.Convert.convertInt(v)));
  }

  /**
   * Returns the stored break unchanged; a subclass may override it to change the break it takes.
   */
  public byte getBreakBeforeStatus(byte brk)
  {
    return brk;
  }

  public byte getBreakAfterStatus(byte brk)
  {
    return brk;
  }

  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    // A finished object adds nothing more, so later calls return ST_OK with no area.
    if (isFinishedRendering())
      return createResultStatus(Status.ST_OK, (AreaObject) null);
    byte brk = getBreakBeforeStatus(mBeforeBreak);
    if (brk != Status.ST_OK)
    {
      mBeforeBreak = Status.ST_OK;
      return createResultStatus(brk, (AreaObject) null);
    }
    AreaObject curArea = createAreaObject(aTree, aInfo, mProperties);
    updatePredefinedLength(curArea, aInfo);
    Status stat = doLayout(aTree, curArea);
    // Break-after applies only when the whole block fit; an exhausted or chunk-end status is
    // passed on as is.
    if (stat.mStatus == Status.ST_OK)
    {
      brk = getBreakAfterStatus(mAfterBreak);
      if (brk != Status.ST_OK)
        stat.setStatus(brk);
    }
    return stat;
  }

  /** Lays the children into curArea and returns it. */
  protected Status doLayout(AreaTree aTree, AreaObject curArea)
  {
    mATree = aTree;
    byte st = new LineBuilder(aTree, this, curArea).layoutChildren(mChildren);
    setRenderingStatus(RDR_FINISHED);
    curArea.updateRectangle(mStackDir);
    transferKeepWithNextFromChildArea(this, curArea);
    // Any keep-together.within-page strength other than auto marks the area to be kept together.
    curArea.mKeepTogether = getKeepWithPage() != KEEP_AUTO;
    return createResultStatus(st, curArea);
  }

  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    // A resumed layout reuses the area left from the previous call and drops children it no longer
    // needs; only a new area registers its id with the current page number.
    AreaObject ar = mResumeInfo.getCurrentArea();
    if (ar == null)
    {
      ar = new BlockArea(aTree, aInfo, mProperties);
      ar.setId(aTree.mIdMgr, mProperties.getOwnProperty(AttrKey.FO_ID), aTree.getCurPageNumber(), aTree.mFormat);
    }
    else
    {
      ar.removeUnnecessaryChild();
    }
    setCurArea(ar);
    return ar;
  }

  /** Whether the areas of a child's result are kept (an exhausted child with nothing is not). */
  public boolean statusCheck(Status stat, FOLayoutable child)
  {
    // ST_AREAEXAUSTED with an empty area list means the child placed nothing, so its result is
    // dropped; every other result is kept.
    return !(stat.mStatus == Status.ST_AREAEXAUSTED && stat.mAreaList.isEmpty());
  }

  public Status createResultStatus(byte status, AreaObject area)
  {
    Status s = new Status();
    s.setStatus(status);
    s.setArea(area);
    // mLayoutCount counts how often this object ran out of room, and unsetRenderStatus resets it
    // to 0.
    if (status == Status.ST_AREAEXAUSTED)
      mLayoutCount++;
    mPageLastStatus = status;
    return s;
  }

  /** Makes this object and its children lay out again from the start. */
  public void unsetRenderStatus()
  {
    setRenderingStatus(RDR_NOTFINISHED);
    // Clearing the current area makes the next createAreaObject build a new BlockArea instead of
    // resuming one.
    mResumeInfo.setCurrentArea(null);
    mLayoutCount = 0;
    if (mChildren != null)
      for (int i = 0; i < mChildren.size(); i++)
      {
        Object c = mChildren.elementAt(i);
        if (c instanceof FOLayoutable)
          ((FOLayoutable) c).unsetRenderStatus();
      }
  }

  /**
   * A break or lack of room after child number idx: when that child is to be kept with the next
   * one, the next one must not start on this page either, so the child is laid out again there.
   */
  public static void processKeepWithNext(Status stat, int idx, FOObject parent, AreaTree aTree)
  {
    // This acts only when child idx placed nothing after running out of room and has a previous
    // sibling. That sibling is reset when it has keep-with-next, so it lays out again together
    // with child idx.
    if (idx <= 0 || stat.mStatus != Status.ST_AREAEXAUSTED || !stat.mAreaList.isEmpty())
      return;
    Object prev = parent.getChildren().elementAt(idx - 1);
    if (prev instanceof FOLayoutable && ((FOLayoutable) prev).getKeepWithNextPage() != KEEP_AUTO)
      ((FOLayoutable) prev).unsetRenderStatus();
  }

  /** Marks the area to be kept with the following one when the object says so. */
  public static void transferKeepWithNextFromChildArea(FOObject fobj, AreaObject area)
  {
    if (area != null && fobj instanceof FOLayoutable
        && ((FOLayoutable) fobj).getKeepWithNextPage() != KEEP_AUTO)
      area.mKeepWithNext = true;
  }

  protected boolean hasVerticalChild()
  {
    for (int i = 0; mChildren != null && i < mChildren.size(); i++)
    {
      // Every child is cast to FOObject. A child whose converted reference-orientation is not a
      // multiple of 180 counts as vertical.
      FOObject c = (FOObject) mChildren.elementAt(i);
      if (c.mProperties != null && AreaObject.convertOrientation(
            c.mProperties.getOwnProperty(AttrKey.FO_REFERENCE_ORIENTATION)) % 180 != 0)
        return true;
    }
    return false;
  }

  /**
   * init sets only the page keep fields; the line and column ones are read and written through
   * these accessors alone.
   */
  public byte getKeepWithLine() { return mKeepWithLine; }
  public byte getKeepWithColumn() { return mKeepWithColumn; }
  public byte getKeepWithPage() { return mKeepWithPage; }
  public void setKeepWithLine(byte id) { mKeepWithLine = id; }
  public void setKeepWithColumn(byte id) { mKeepWithColumn = id; }
  public void setKeepWithPage(byte id) { mKeepWithPage = id; }
  public byte getKeepWithNextLine() { return mKeepWithNextLine; }
  public byte getKeepWithNextColumn() { return mKeepWithNextColumn; }
  public byte getKeepWithNextPage() { return mKeepWithNextPage; }
  public void setKeepWithNextLine(byte id) { mKeepWithNextLine = id; }
  public void setKeepWithNextColumn(byte id) { mKeepWithNextColumn = id; }
  public void setKeepWithNextPage(byte id) { mKeepWithNextPage = id; }
}

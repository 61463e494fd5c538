/*
 * Lays the children of one formatting object into a target area. Text and plain inlines are cut
 * into word glyphs placed left to right on a LineArea until the next word no longer fits; a
 * block-level child first closes the open line and is then laid out below it. Every area reaches
 * the target through addArea, which moves a break status reported by a block onto the next area as
 * its break-before. mLine is the open line; finish() flushes it, and layoutChildren calls it at
 * the end.
 */
package oracle.xdo.template.fo.elements;

import java.util.Vector;

import oracle.xdo.common.util.XDOVector;
import oracle.xdo.template.ProcessCancelledException;
import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.BasicLinkArea;
import oracle.xdo.template.fo.area.GlyphArea;
import oracle.xdo.template.fo.area.LineArea;
import oracle.xdo.template.fo.area.MarkerArea;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.datatype.TextAlign;
import oracle.xdo.template.fo.datatype.WrapperElement;

/**
 * Lays the children of a formatting object into its area: block-level children stack below each
 * other, text and inline-level children fill lines that break between words. Breaks (break-before
 * /after) returned by children are put on the next area as its break-before, for the page
 * breaking that follows the layout.
 */
class LineBuilder
{
  private AreaTree mTree;
  private FOObject mOwner;
  private AreaObject mTarget;
  /**
   * The open line, null when none has been started.
   */
  private LineArea mLine;
  private TextAlign mAlign;
  /**
   * A break from a block still waiting for the next area; ST_OK when there is none.
   */
  private byte mPendingBreak;

  LineBuilder(AreaTree tree, FOObject owner, AreaObject target)
  {
    mTree = tree;
    mOwner = owner;
    mTarget = target;
    mAlign = new TextAlign(owner.mProperties);
  }

  /** Lays out the children; returns a break still pending after the last one (or ST_OK). */
  byte layoutChildren(XDOVector children)
  {
    for (int i = 0; children != null && i < children.size(); i++)
    {
      // Cancellation is checked before each child; a time of 0 or more means cancelled, and the
      // exception gets the seconds since then.
      long cancelled = mTree.getCancelledTime();
      if (cancelled >= 0)
        throw new ProcessCancelledException(mOwner, (int) ((System.currentTimeMillis() - cancelled) / 1000));
      FOObject c = (FOObject) children.elementAt(i);
      // Finished children are skipped, except text, which is always put on the lines again.
      if (c.isFinishedRendering() && !(c instanceof FOPCData))
        continue;
      if (c instanceof FOPCData)
        addText((FOPCData) c, null);
      else if (isPlainInline(c))
        addInline(c, null);
      else if (c instanceof FOBlock && !(c instanceof FOInline))
      {
        finish();
        layoutBlock((FOLayoutable) c);
      }
      else if (c instanceof FOMarker)
      {
        ((FOMarker) c).doLayout(mTree, null);
        Vector v = new Vector(1);
        // The MarkerArea records the target's current y; FOPageSequence.numbers later collects its
        // marker for the page it lands on.
        v.addElement(new MarkerArea((FOMarker) c, mTarget.getAvailableAreaInfo(1).mRectangle.y));
        mTarget.addChild(mTree.mIdMgr, v);
      }
      else if (c instanceof FOLayoutable)
        layoutAtomic((FOLayoutable) c);
    }
    finish();
    // The break still pending is returned and cleared, so this builder can be used again.
    byte b = mPendingBreak;
    mPendingBreak = Status.ST_OK;
    return b;
  }

  private static boolean isPlainInline(FOObject c)
  {
    // Only the exact class FOInline counts, not its subclasses such as FOPageNumber, which go on
    // to the later branches.
    return c.getClass() == FOInline.class || c instanceof WrapperElement || c instanceof FOBasicLink;
  }

  private void addArea(AreaObject a)
  {
    if (mPendingBreak != Status.ST_OK)
    {
      a.mBreakBefore = mPendingBreak;
      mPendingBreak = Status.ST_OK;
    }
    Vector v = new Vector(1);
    v.addElement(a);
    mTarget.addChild(mTree.mIdMgr, v);
  }

  private void layoutBlock(FOLayoutable c)
  {
    // Calls the block again while it keeps giving areas and is not finished, at most 1000 times;
    // it stops on a finished block, a chunk end, or an OK or exhausted call with no area.
    for (int guard = 0; guard < 1000; guard++)
    {
      Status s = c.doLayout(mTree, mTarget.getAvailableAreaInfo(1));
      for (int j = 0; j < s.mAreaList.size(); j++)
        addArea((AreaObject) s.mAreaList.elementAt(j));
      byte st = s.mStatus;
      // The break codes are taken as the range from ST_BREAK_PAGE_BEFORE to ST_BREAK_COLUMN_AFTER.
      if (st >= Status.ST_BREAK_PAGE_BEFORE && st <= Status.ST_BREAK_COLUMN_AFTER)
        mPendingBreak = st;
      FOObject fo = (FOObject) c;
      if (fo.isFinishedRendering() || st == Status.ST_OK && s.mAreaList.isEmpty()
          || st == Status.ST_CHUNK_END)
        return;
      if (st == Status.ST_AREAEXAUSTED && s.mAreaList.isEmpty())
        return;
    }
  }

  private void layoutAtomic(FOLayoutable c)
  {
    Status s = c.doLayout(mTree, lineInfo());
    for (int j = 0; j < s.mAreaList.size(); j++)
    {
      AreaObject a = (AreaObject) s.mAreaList.elementAt(j);
      if (a != null)
        place(a);
    }
  }

  private void addInline(FOObject inl, FOBasicLink link)
  {
    // A basic link is passed down, so text nested at any depth inside it is wrapped in link areas.
    if (inl instanceof FOBasicLink)
      link = (FOBasicLink) inl;
    XDOVector ch = inl.getChildren();
    for (int i = 0; ch != null && i < ch.size(); i++)
    {
      FOObject c = (FOObject) ch.elementAt(i);
      if (c instanceof FOPCData)
        addText((FOPCData) c, link);
      else if (isPlainInline(c))
        addInline(c, link);
      else if (c instanceof FOBlock && !(c instanceof FOInline))
      {
        finish();
        layoutBlock((FOLayoutable) c);
      }
      else if (c instanceof FOLayoutable && !c.isFinishedRendering())
        layoutAtomic((FOLayoutable) c);
    }
    inl.setRenderingStatus(FOObject.RDR_FINISHED);
  }

  /** Puts the words of a text on the lines. */
  void addText(FOPCData pc, FOBasicLink link)
  {
    String text = pc.mCDATA;
    if (pc.isPreserved())
    {
      // The -1 keeps trailing empty parts, so each newline gives one forced break; each tab
      // becomes one space.
      String[] parts = text.split("\n", -1);
      for (int p = 0; p < parts.length; p++)
      {
        if (p > 0)
          forcedBreak();
        addWords(pc, link, parts[p].replace('\t', ' '), true);
      }
    }
    else
    {
      // Each run of white space collapses to a single space.
      addWords(pc, link, text.replaceAll("[ \t\r\n]+", " "), false);
    }
    pc.setRenderingStatus(FOObject.RDR_FINISHED);
  }

  private void addWords(FOPCData pc, FOBasicLink link, String text, boolean preserve)
  {
    int i = 0, n = text.length();
    // Leading spaces are dropped when the line is empty, so a line never starts with a space.
    if (!preserve && (mLine == null || mLine.mChildren.isEmpty()))
      while (i < n && text.charAt(i) == ' ')
        i++;
    while (i < n)
    {
      // A word keeps its trailing spaces: "ab  cd" gives "ab  " and "cd".
      int j = i;
      while (j < n && text.charAt(j) != ' ')
        j++;
      while (j < n && text.charAt(j) == ' ')
        j++;
      String word = text.substring(i, j);
      i = j;
      GlyphArea g = new GlyphArea(mTree, lineInfo(), pc.mProperties);
      g.setData(word, true);
      AreaObject a = g;
      if (link != null)
      {
        // The glyph is moved to 0,0 inside a link area of its own size; the link's baseline is the
        // glyph's shifted by the link's content offset.
        AreaInfo ai = new AreaInfo(new AreaRectangle(0, 0, g.mCombinedRect.getAreaWidth(),
                                                     g.mCombinedRect.getAreaHeight()));
        BasicLinkArea la = new BasicLinkArea(mTree, ai, link.mProperties);
        Vector v = new Vector(1);
        g.mCombinedRect.setAreaLocation(0, 0);
        v.addElement(g);
        la.addChild(mTree.mIdMgr, v);
        la.mCombinedRect.setContentWidth(g.mCombinedRect.getAreaWidth());
        la.mCombinedRect.setContentHeight(g.mCombinedRect.getAreaHeight());
        la.mBaselinePos = g.mBaselinePos + la.mCombinedRect.getContentY() - la.mCombinedRect.getAreaY();
        a = la;
      }
      place(a);
    }
  }

  private AreaInfo lineInfo()
  {
    if (mLine == null)
      newLine();
    return mLine.getAvailableAreaInfo(0);
  }

  private void newLine()
  {
    AreaInfo ai = mTarget.getAvailableAreaInfo(1);
    mLine = new LineArea(ai, mAlign);
    mLine.mDir = mTarget.mDir;
  }

  private void place(AreaObject a)
  {
    if (mLine == null)
      newLine();
    int w = a.mCombinedRect.getAreaWidth();
    // The fit test leaves out one trailing space, and the first area on a line is always placed
    // even if it is too wide.
    if (!mLine.mChildren.isEmpty() && w - trailingSpace(a) > mLine.getRemainingWidth())
    {
      mLine.setLastLine(false);
      finish();
      newLine();
    }
    int x = mLine.getRemainingWidth();
    // x is the width already used: content width 100000 with 40000 remaining puts the area at
    // 60000.
    x = mLine.mCombinedRect.getContentWidth() - x;
    a.mCombinedRect.setAreaLocation(x, 0);
    Vector v = new Vector(1);
    v.addElement(a);
    mLine.addChild(mTree.mIdMgr, v);
  }

  private static int trailingSpace(AreaObject a)
  {
    if (a instanceof GlyphArea)
    {
      GlyphArea g = (GlyphArea) a;
      if (g.mData != null && g.mData.endsWith(" ") && g.mFont != null)
        return (int) (g.mFont.getMetrics(" ").mWidth * 1000);
    }
    return 0;
  }

  private void forcedBreak()
  {
    if (mLine == null)
      newLine();
    if (mLine.mChildren.isEmpty())
    {
      // an empty line keeps the height of a line of the block's font
      GlyphArea g = new GlyphArea(mTree, lineInfo(), mOwner.mProperties);
      g.setData("", true);
      place(g);
    }
    // Marks the line as ended by a line feed rather than by wrapping.
    mLine.mEndsWithBreak = true;
    finish();
  }

  /** Ends the current line, dropping the space after its last word. */
  void finish()
  {
    if (mLine == null)
      return;
    LineArea line = mLine;
    mLine = null;
    // A line with no areas is dropped, not added to the target.
    if (line.mChildren.isEmpty())
      return;
    AreaObject last = (AreaObject) line.mChildren.lastElement();
    if (last instanceof GlyphArea)
    {
      GlyphArea g = (GlyphArea) last;
      // Trailing spaces go only from a glyph that has other text; one made of spaces alone stays
      // as it is.
      if (g.mData != null && g.mData.endsWith(" ") && g.mData.trim().length() > 0)
        g.setData(g.mData.replaceAll(" +$", ""), true);
    }
    line.updateRectangle((byte) 0);
    addArea(line);
  }
}

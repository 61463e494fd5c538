package oracle.xdo.template.fo.area;

import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.lang.Bidi;
import oracle.xdo.common.util.XDOVector;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.IDManager;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.Background;
import oracle.xdo.template.fo.datatype.BorderContainer;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.Direction;
import oracle.xdo.template.fo.datatype.Edge;
import oracle.xdo.template.fo.datatype.FOColor;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.Margin;
import oracle.xdo.template.fo.datatype.Padding;
import oracle.xdo.template.fo.datatype.TextAlign;
import oracle.xdo.template.fo.util.Convert;

/**
 * Base of every area of the area tree. An area's rectangle is relative to its parent's content
 * box while it is laid out; calculateAbsolutePosition moves the children to page coordinates
 * (millipoints, origin at the upper left corner) before they are written.
 */
public abstract class AreaObject implements Cloneable
{
  public CombinedRectangle mCombinedRect;
  public XDOVector mChildren = new XDOVector(3);
  public AreaObject mParent;

  public int mPredefinedHeight = -1;
  public int mPredefinedWidth = -1;
  public int mBaselinePos;

  public Padding mPadding;
  public BorderContainer mBorder;
  public Margin mMargin;
  public Direction mDir;
  public Edge mEdge;
  public int mReferenceOrientation;
  /** text-decoration bits: 1 underline, 2 line-through, 4 overline; 0 = not set */
  public byte mTextDecoration;
  public int mBorderCollapse;
  public int mStartIndent = -1;
  public int mEndIndent = -1;
  public AreaInfo mAvailableInfo = new AreaInfo();
  /** output status bits: 1 begin not yet written, 2 continued on a later page, 4 ends here */
  public byte mOutputStatus = 5;
  public TextAlign mTextAlign;
  public Background mBg;
  public FOColor mCol;
  /** the area is to stay on the page of the area that follows it (keep-with-next) */
  public boolean mKeepWithNext;
  /** the area is not to be broken over pages (keep-together) */
  public boolean mKeepTogether;
  /** a page break is to come before this area (break-before) */
  public byte mBreakBefore;

  protected FOProperties mProperties;
  protected String mId;
  protected int mUsePDFNamedDest;

  // shift applied by the last calculateAbsolutePosition of the parent
  private int mAbsShiftX;
  private int mAbsShiftY;

  public AreaObject()
  {
    Edge edge = new Edge(Edge.LR_TB);
    mEdge = edge;
    mDir = new Direction(edge);
  }

  public AreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    mProperties = prop;
    mEdge = new Edge(prop);
    mDir = new Direction(mEdge);
    // Only this object's own reference-orientation counts; an inherited value is not read here.
    mReferenceOrientation = convertOrientation(prop.getOwnProperty(AttrKey.FO_REFERENCE_ORIENTATION));
    mPadding = Padding.getPadding(prop, mEdge);
    mBorder = BorderContainer.getBorderContainer(prop, mEdge, aTree.mColorPool);
    mMargin = new Margin(prop, mEdge);
    mBg = Background.getBackground(aTree, prop);
    mTextAlign = new TextAlign(prop);
    mCol = FOColor.getColor(prop.getProperty(AttrKey.FO_COLOR, "black"), aTree.mColorPool);
    // A colour the pool cannot resolve falls back to black, so mCol is never null after
    // construction.
    if (mCol == null)
      mCol = new FOColor(0, 0, 0);
    mTextDecoration = decoration(prop.getProperty(AttrKey.FO_TEXT_DECORATION));

    String si = prop.getOwnProperty(AttrKey.FO_START_INDENT);
    // A value ending in ")" is not converted here, and the indent stays -1; a percentage resolves
    // against the offered width.
    if (si != null && !si.endsWith(")"))
      mStartIndent = Convert.convertLength(si, aInfo.mRectangle.width);
    String ei = prop.getOwnProperty(AttrKey.FO_END_INDENT);
    if (ei != null && !ei.endsWith(")"))
      mEndIndent = Convert.convertLength(ei, aInfo.mRectangle.width);

    mPredefinedWidth = length(prop, AttrKey.FO_WIDTH, aInfo.mRectangle.width);
    mPredefinedHeight = length(prop, AttrKey.FO_HEIGHT, aInfo.mRectangle.height);

    mCombinedRect = new CombinedRectangle(aInfo.mRectangle, mPadding, mBorder, mMargin,
                                          mReferenceOrientation);
  }

  private static int length(FOProperties prop, AttrKey key, int base)
  {
    String v = prop.getOwnProperty(key);
    // An absent value and "auto" both give -1, meaning no predefined size.
    if (v == null || v.equals("auto"))
      return -1;
    return Convert.convertLength(v, base);
  }

  private static byte decoration(String v)
  {
    if (v == null)
      return 0;
    byte d = 0;
    // "no-underline" contains "underline", so both tests are needed; for example, "underline
    // overline" gives 5 and "no-underline" gives 0.
    if (v.indexOf("underline") >= 0 && v.indexOf("no-underline") < 0)
      d |= 1;
    if (v.indexOf("line-through") >= 0 && v.indexOf("no-line-through") < 0)
      d |= 2;
    if (v.indexOf("overline") >= 0 && v.indexOf("no-overline") < 0)
      d |= 4;
    return d;
  }

  /** Degrees of a reference-orientation value (0, 90, 180, 270; negative turned positive). */
  public static int convertOrientation(String value)
  {
    if (value == null)
      return 0;
    // The value is normalised into 0..359; for example, -90 gives 270 and 450 gives 90.
    int deg = Convert.convertInt(value) % 360;
    return deg < 0 ? deg + 360 : deg;
  }

  protected abstract Generator.LayoutArea getAreaType();

  /** A copy with its own rectangle and no children (page breaking puts each page's part in it). */
  public AreaObject copyForPage()
  {
    try
    {
      // The clone is shallow: properties, padding, border and parent stay shared, and only the
      // geometry and the children list are made new, so page parts cannot move each other.
      AreaObject a = (AreaObject) super.clone();
      a.mCombinedRect = new CombinedRectangle(mCombinedRect);
      a.mChildren = new XDOVector(mChildren.size());
      a.mAvailableInfo = new AreaInfo();
      return a;
    }
    catch (CloneNotSupportedException e)
    {
      // This cannot happen, because the class implements Cloneable.
      throw new IllegalStateException(e);
    }
  }

  // ------------------------------------------------------------------ layout

  /**
   * Adds laid-out child areas, registering their ids; the rectangle of each child stays as laid
   * out (relative to this area's content box).
   */
  public void addChild(IDManager idMgr, Vector areas)
  {
    if (areas == null)
      return;
    int n = areas.size();
    for (int i = 0; i < n; i++)
    {
      AreaObject a = (AreaObject) areas.elementAt(i);
      // Null entries are skipped, and so are areas already among this area's children, so adding
      // the same vector twice adds nothing twice.
      if (a == null || a.mParent == this && mChildren.contains(a))
        continue;
      a.mParent = this;
      mChildren.addElement(a);
    }
  }

  /** Removes the ids of this area and its children from the registry (area thrown away). */
  public void clearId(AreaTree aTree)
  {
    if (mId != null)
      aTree.mIdMgr.unregisterId(mId);
    int n = mChildren.size();
    for (int i = 0; i < n; i++)
      ((AreaObject) mChildren.elementAt(i)).clearId(aTree);
  }

  public String getId()
  {
    return mId;
  }

  /** Registers id as placed on page (number format format). */
  public void setId(IDManager idMgr, String id, int page, String format)
  {
    if (id == null)
      return;
    mId = id;
    idMgr.registerId(id, page, format);
  }

  public void setUsePDFNamedDest(FOProperties prop)
  {
    String v = prop.getProperty(AttrKey.FO_XDOFO_PDF_NAMED_DEST);
    mUsePDFNamedDest = "true".equals(v) ? 1 : 0;
  }

  /** The end of the children in the stacking direction. */
  protected int usedBlockSize()
  {
    int used = 0;
    int n = mChildren.size();
    for (int i = 0; i < n; i++)
    {
      CombinedRectangle r = ((AreaObject) mChildren.elementAt(i)).mCombinedRect;
      // This takes the largest bottom edge rather than a sum, since children are already placed;
      // with no children it is 0.
      used = Math.max(used, r.getAreaY() + r.getAreaHeight());
    }
    return used;
  }

  protected int usedInlineSize()
  {
    int used = 0;
    int n = mChildren.size();
    for (int i = 0; i < n; i++)
    {
      CombinedRectangle r = ((AreaObject) mChildren.elementAt(i)).mCombinedRect;
      used = Math.max(used, r.getAreaX() + r.getAreaWidth());
    }
    return used;
  }

  /**
   * The room for the next child: below the children so far (dir 1, block stacking) or after them
   * on the line (dir 0, inline stacking), inside this area's content box.
   */
  public AreaInfo getAvailableAreaInfo(int dir)
  {
    // The same AreaInfo is reused on every call, so an earlier result held by a caller changes
    // with the next call.
    AreaInfo info = mAvailableInfo;
    int w = mCombinedRect.getContentWidth();
    // A predefined height limits the room instead of the content height.
    int h = mPredefinedHeight >= 0 ? mPredefinedHeight : mCombinedRect.getContentHeight();
    if (dir == 1)
    {
      int used = usedBlockSize();
      // For example, with h 10000 and children ending at 4000, the room is y 4000 with height
      // 6000; it is not clamped when the children already pass h.
      info.mRectangle = new AreaRectangle(0, used, w, h - used);
    }
    else
    {
      int used = usedInlineSize();
      info.mRectangle = new AreaRectangle(used, 0, w - used, h);
    }
    info.mStartIndent = mStartIndent;
    info.mEndIndent = mEndIndent;
    // The child's own width and height are set from its own properties, so nothing carries over
    // from this area.
    info.mPredefinedWidth = -1;
    info.mPredefinedHeight = -1;
    return info;
  }

  /**
   * Sizes the content box to hold the children: in the stacking direction it becomes what the
   * children use (at least the predefined size); across it keeps its width.
   */
  public void updateRectangle(byte stackDir)
  {
    int height = usedBlockSize();
    if (mPredefinedHeight >= 0)
      height = Math.max(height, mPredefinedHeight);
    mCombinedRect.setContentHeight(height);
    if (stackDir == 0)
    {
      int width = usedInlineSize();
      // In inline stacking, a predefined width replaces the used width even when it is smaller.
      if (mPredefinedWidth >= 0)
        width = mPredefinedWidth;
      mCombinedRect.setContentWidth(width);
    }
    int n = mChildren.size();
    int base = 0;
    for (int i = 0; i < n; i++)
    {
      AreaObject a = (AreaObject) mChildren.elementAt(i);
      base = Math.max(base, a.mCombinedRect.getAreaY() + a.mBaselinePos);
      // Block stacking takes the first child's baseline; inline stacking takes the lowest baseline
      // of all children. With no children it is 0.
      if (stackDir == 1)
        break;
    }
    // The offset of the content box from the area edge (border and padding) is added so the
    // baseline counts from the area's top.
    mBaselinePos = base + (mCombinedRect.getContentY() - mCombinedRect.getAreaY());
  }

  /** Drops children that hold nothing (empty non-leaf areas). */
  public void removeUnnecessaryChild()
  {
    // Walking backwards keeps the indexes of the elements still to be visited valid after a
    // removal.
    for (int i = mChildren.size() - 1; i >= 0; i--)
    {
      AreaObject a = (AreaObject) mChildren.elementAt(i);
      if (a.isEmptyArea())
        mChildren.removeElementAt(i);
    }
  }

  protected boolean isEmptyArea()
  {
    return false;
  }

  /** Whether the area is inline content (a line, an inline), which flow output puts in paragraphs. */
  protected boolean isInlineContent()
  {
    return false;
  }

  /** Marks the area as continued: its end is written on a later page. */
  public void setResumeFlag()
  {
    // Bit 2 is propagated up, so every ancestor of a continued area is continued too.
    mOutputStatus |= 2;
    if (mParent != null)
      mParent.setResumeFlag();
  }

  /** Whether the page break changed nothing about this area (page-number areas override it). */
  public boolean doHorizontalPageBreak(int count, Bidi bidiEngine)
  {
    return doHorizontalPageBreak(count, bidiEngine, false);
  }

  public boolean doHorizontalPageBreak(int count, Bidi bidiEngine, boolean checkOnly)
  {
    boolean result = false;
    int n = mChildren.size();
    // The non-short-circuit |= makes every child break, even after one has already reported true.
    for (int i = 0; i < n; i++)
      result |= ((AreaObject) mChildren.elementAt(i)).doHorizontalPageBreak(count, bidiEngine, checkOnly);
    return result;
  }

  // ------------------------------------------------------------------ output

  /** Moves the children from this area's content box to page coordinates. */
  public void calculateAbsolutePosition()
  {
    int x = mCombinedRect.getContentX();
    int y = mCombinedRect.getContentY();
    int n = mChildren.size();
    for (int i = 0; i < n; i++)
    {
      AreaObject a = (AreaObject) mChildren.elementAt(i);
      // The shift of the previous call is taken back first, so a second call does not move a child
      // twice. For example, content at (5000, 7000) moves the child by that amount once and by 0
      // after that.
      a.mCombinedRect.moveLocation(x - a.mAbsShiftX, y - a.mAbsShiftY);
      a.mAbsShiftX = x;
      a.mAbsShiftY = y;
    }
  }

  public void calculateFlowAbsolutePosition()
  {
    calculateAbsolutePosition();
  }

  public void doOutput(Generator gen)
  {
    // This area's own rectangle is already absolute from its parent's call; its children are moved
    // before anything is drawn, and background and border come before them so the children draw on
    // top.
    beginArea(gen);
    calculateAbsolutePosition();
    outID(gen);
    outBackground(gen);
    BorderArea.outBorder(gen, mCombinedRect.getContentRect(), mPadding, mBorder, mBorderCollapse);
    int n = mChildren.size();
    for (int i = 0; i < n; i++)
      ((AreaObject) mChildren.elementAt(i)).doOutput(gen);
    endArea(gen);
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    calculateFlowAbsolutePosition();
    int n = mChildren.size();
    for (int i = 0; i < n; i++)
      ((AreaObject) mChildren.elementAt(i)).doFlowOutput(gen);
  }

  public void beginArea(Generator gen)
  {
    beginArea(gen, null);
  }

  public void beginArea(Generator gen, Properties attrs)
  {
    Properties p = attrs == null ? new Properties() : attrs;
    // A bounding box given by the caller is kept; otherwise it is x1, y1, x2, y2 in points
    // (millipoints / 1000).
    if (p.get(Generator.LayoutAttributes.BBOX) == null && mCombinedRect != null)
    {
      float x = mCombinedRect.getAreaX() / 1000f, y = mCombinedRect.getAreaY() / 1000f;
      p.put(Generator.LayoutAttributes.BBOX, new float[] {
        x, y, x + mCombinedRect.getAreaWidth() / 1000f, y + mCombinedRect.getAreaHeight() / 1000f });
    }
    gen.beginLayoutArea(getAreaType(), p);
  }

  public void endArea(Generator gen)
  {
    gen.endLayoutArea(getAreaType());
  }

  /** Writes the link destination of the area's id. */
  public void outID(Generator gen)
  {
    if (mId != null)
      gen.setLinkDest(mId, mCombinedRect.getAreaX() / 1000f, mCombinedRect.getAreaY() / 1000f,
                      mUsePDFNamedDest);
  }

  /** Fills the padding box with the background colour and draws the background image. */
  public void outBackground(Generator gen)
  {
    if (mBg == null)
      return;
    AreaRectangle r = paddingBox();
    mBg.output(gen, r.x / 1000f, r.y / 1000f, r.width / 1000f, r.height / 1000f);
  }

  protected AreaRectangle paddingBox()
  {
    AreaRectangle r = mCombinedRect.getContentRect();
    if (mPadding != null)
    {
      r.x -= mPadding.mLeft;
      r.y -= mPadding.mTop;
      r.width += mPadding.mLeft + mPadding.mRight;
      r.height += mPadding.mTop + mPadding.mBottom;
    }
    return r;
  }

  /** Flow output has its backgrounds on paragraphs and cells; nothing is drawn for areas. */
  public void outFlowBackground(FlowLayoutGenerator gen)
  {
  }

  public void outFlowBorder(FlowLayoutGenerator gen)
  {
  }

  // ------------------------------------------------------------------ vertical alignment

  /** The vertical-align (or, for inline content, the baseline-shift) value, or null. */
  public String getVerticalAlign(boolean inherited)
  {
    if (mProperties == null)
      return null;
    String v = inherited ? mProperties.getProperty(AttrKey.FO_VERTICAL_ALIGN)
                         : mProperties.getOwnProperty(AttrKey.FO_VERTICAL_ALIGN);
    if (v == null)
      v = mProperties.getOwnProperty(AttrKey.FO_BASELINE_SHIFT);
    // "baseline" counts as no alignment.
    return v == null || v.equals("baseline") ? null : v;
  }

  public void setVerticalAlign(FlowLayoutGenerator gen, String align)
  {
    gen.setVerticalAlign(align);
  }

  /** Moves the area for super/sub/top/middle/bottom alignment or a length shift. */
  public void doAdjustYFromVerticalAlign(Generator gen, String align, int height)
  {
    if (align == null)
      return;
    int dy;
    if (align.equals("super"))
      dy = -height / 3;
    else if (align.equals("sub"))
      dy = height / 5;
    else if (align.equals("top") || align.equals("text-top"))
      dy = -(mBaselinePos - height);
    else if (align.equals("middle"))
      dy = -(mBaselinePos - height) / 2;
    else if (align.equals("bottom") || align.equals("text-bottom"))
      dy = 0;
    else
      dy = -Convert.convertLength(align, height);
    mCombinedRect.moveLocation(0, dy);
  }
}

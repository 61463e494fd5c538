package oracle.xdo.template.fo.elements.xdofo;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.InlineArea;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOInline;
import oracle.xdo.template.fo.elements.FOObject;
import oracle.xdo.template.fo.util.Convert;

/**
 * xdofo:tab: blank space up to a tab stop (attribute position, from the line start). The tab type
 * (attribute type: left 0, center 1, right 2, decimal 3) says how the text after it lines up with
 * the stop; autoSetWidthBasedOnTabType shortens the tab for it.
 */
public class XDOFOTab extends FOInline
{
  private int mTabType;
  private int mPosition;
  private AreaObject mTabArea;
  private boolean mCreatedNewLine;

  public void init(FOObject parentObj, SimpleProperties prop)
  {
    super.init(parentObj, prop);
    String type = mProperties.getProperty(AttrKey.FO_XDOFO_TYPE, "left");
    // Any other type value, and any other case such as "Center", counts as a left tab (0).
    mTabType = type.equals("center") ? 1 : type.equals("right") ? 2 : type.equals("decimal") ? 3 : 0;
    // The stop is in millipoints from the line start; with no position attribute it is 36pt, i.e.
    // 36000.
    mPosition = Convert.convertLength(mProperties.getProperty(AttrKey.FO_POSITION, "36pt"));
  }

  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    // The tab is laid out once; later calls return no area.
    if (isFinishedRendering())
      return createResultStatus(Status.ST_OK, (AreaObject) null);
    int x = aInfo.mRectangle.x;
    int width = mPosition - x;
    // If the current x is already past the stop, the tab counts as starting a new line and spans
    // from the line start to the stop. For example, x 50000 and stop 36000 give -14000, so the
    // width becomes 36000. A negative stop gives 0.
    mCreatedNewLine = width < 0;
    if (width < 0)
      width = Math.max(0, mPosition);
    mTabArea = new InlineArea(aTree, aInfo, mProperties);
    mTabArea.mCombinedRect.setContentWidth(width);
    // Zero height, so the tab never makes the line taller.
    mTabArea.mCombinedRect.setContentHeight(0);
    setRenderingStatus(RDR_FINISHED);
    return createResultStatus(Status.ST_OK, mTabArea);
  }

  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    return new InlineArea(aTree, aInfo, mProperties);
  }

  /** The object before this one in the parent, or null. */
  public FOObject getPreviousSibling()
  {
    if (mParent == null)
      return null;
    int idx = mParent.getChildren().indexOf(this);
    return idx > 0 ? (FOObject) mParent.getChildren().elementAt(idx - 1) : null;
  }

  public boolean getCreatedNewLine()
  {
    return mCreatedNewLine;
  }

  public AreaObject getTabArea()
  {
    return mTabArea;
  }

  public int getTabType()
  {
    return mTabType;
  }

  /**
   * Shortens the tab so that text of the given width after it ends at (right tab), is centred on
   * (center) or has its decimal point at (decimal: width up to the point) the tab stop, never
   * past right; returns by how much the text after the tab moves.
   */
  public int autoSetWidthBasedOnTabType(int width, int right)
  {
    if (mTabArea == null)
      return 0;
    int tabWidth = mTabArea.mCombinedRect.getContentWidth();
    // Center moves the following text back by half its width, right and decimal by all of it. For
    // example, a center tab of 40000 before text 10000 wide becomes 35000, so the text spans 35000
    // to 45000 around the stop.
    int shift = mTabType == 1 ? -width / 2 : -width;
    if (mTabType == 0)
      shift = 0;
    // The tab cannot be shortened below zero width.
    if (tabWidth + shift < 0)
      shift = -tabWidth;
    // Where the following text would end past right, the tab is shortened further so the text ends
    // at right. The tab is then clamped at zero width again.
    int end = mTabArea.mCombinedRect.getAreaX() + tabWidth + shift + width;
    if (end > right)
      shift -= end - right;
    if (tabWidth + shift < 0)
      shift = -tabWidth;
    mTabArea.mCombinedRect.setContentWidth(tabWidth + shift);
    return shift;
  }
}

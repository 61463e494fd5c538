package oracle.xdo.template.fo.area;

import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.CombinedRectangle;
import oracle.xdo.template.fo.datatype.Direction;
import oracle.xdo.template.fo.datatype.Edge;

/**
 * A region of a page (region-body, -before, -after, -start, -end) in page coordinates. The body
 * region holds the main reference area; the others hold the static content laid out for the page.
 */
public class RegionArea extends BlockArea
{
  /**
   * Region kinds kept in mRegionType; only BEFORE and AFTER change flow output, as header and
   * footer.
   */
  public static final byte BODY = 0;
  public static final byte BEFORE = 1;
  public static final byte AFTER = 2;
  public static final byte START = 3;
  public static final byte END = 4;

  public byte mRegionType;
  public String mRegionName;

  public RegionArea(byte type, String name, AreaRectangle rect, Direction dir, Edge edge)
  {
    mRegionType = type;
    mRegionName = name;
    mDir = dir;
    mEdge = edge;
    // No padding, border or margin, so the content rectangle equals the given rectangle.
    mCombinedRect = new CombinedRectangle(rect, null, null, null, 0);
  }

  /** The body region's main reference area (made on first use). */
  public MainReferenceArea getMainReferenceArea(byte columnCount, int columnGap)
  {
    // The main reference area is always child 0. It is made only on the first call, sized to the
    // region's content and placed at its origin; the column arguments of later calls are ignored.
    if (mChildren.isEmpty())
    {
      AreaRectangle r = new AreaRectangle(0, 0, mCombinedRect.getContentWidth(),
                                          mCombinedRect.getContentHeight());
      MainReferenceArea main = new MainReferenceArea(new CombinedRectangle(r, null, null, null, 0),
                                                     mDir, mEdge, columnCount, columnGap);
      main.mParent = this;
      mChildren.addElement(main);
    }
    return (MainReferenceArea) mChildren.elementAt(0);
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    // The before region is wrapped as a header and the after region as a footer; body, start and
    // end regions are output unwrapped.
    if (mRegionType == BEFORE)
      gen.startHeader();
    else if (mRegionType == AFTER)
      gen.startFooter();
    super.doFlowOutput(gen);
    if (mRegionType == BEFORE)
      gen.endHeader();
    else if (mRegionType == AFTER)
      gen.endFooter();
  }

  /**
   * Left empty, so a region keeps the rectangle it was made with whatever its content.
   */
  public void updateRectangle(byte stackDir)
  {
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.REGION;
  }
}

package oracle.xdo.template.fo.area;

import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.elements.table.FOTableCell;
import oracle.xdo.template.fo.util.Convert;

/**
 * Area of fo:table-cell: a block as wide as its columns; display-align places its content in the
 * height of the row.
 */
public class TableCell extends BlockArea
{
  public int mRowsSpanned;
  public int mColumn;
  /**
   * mColumn is zero-based; output adds 1 for the generator.
   */
  public int mColumnsSpanned = 1;
  private FOTableCell mFOTableCell;
  private String mDisplayAlign;

  public TableCell(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
    // A rows-spanned value below 1 counts as 1.
    mRowsSpanned = Math.max(1, Convert.convertInt(prop.getProperty(AttrKey.FO_NUMBER_ROWS_SPANNED, "1")));
    mBorderCollapse = getBorderCollapseProperty(prop, 0);
    mDisplayAlign = prop.getProperty(AttrKey.FO_DISPLAY_ALIGN, "before");
  }

  /** 1 when border-collapse is collapse, 0 when separate, def when not given. */
  public static int getBorderCollapseProperty(FOProperties prop, int def)
  {
    String v = prop.getProperty(AttrKey.FO_BORDER_COLLAPSE);
    if (v == null)
      return def;
    // Any value starting with "collapse" counts as collapse; every other given value counts as
    // separate.
    return v.startsWith("collapse") ? 1 : 0;
  }

  /** The cell's layout is finished by this object once the row height is known. */
  public void setFOTableCell(FOTableCell cell)
  {
    mFOTableCell = cell;
  }

  /** Makes the cell h high, moving its content for display-align. */
  public void fitHeight(int h)
  {
    // The deferred layout runs once. The reference is cleared before the call, so a second or
    // nested fitHeight does not lay the cell out again.
    if (mFOTableCell != null)
    {
      FOTableCell c = mFOTableCell;
      mFOTableCell = null;
      c.cellDoLayout(this);
    }
    int old = mCombinedRect.getAreaHeight();
    // A cell never shrinks; content already as high as the row stays where it is.
    if (h <= old)
      return;
    int free = h - old;
    mCombinedRect.setAreaHeight(h);
    // For example, 30000 free with center moves the content down 15000, and with after it moves
    // 30000. The default before, or any other value, leaves it at the top.
    int dy = "center".equals(mDisplayAlign) ? free / 2 : "after".equals(mDisplayAlign) ? free : 0;
    if (dy != 0)
      for (int i = 0; i < mChildren.size(); i++)
        ((AreaObject) mChildren.elementAt(i)).mCombinedRect.moveLocation(0, dy);
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    CellAttribute ca = new CellAttribute(mColumn + 1, mColumnsSpanned, mRowsSpanned);
    if (mBg != null && mBg.mColor != null)
      ca.setBackGroundColor(mBg.mColor.toRGB());
    gen.startCell(ca);
    super.doFlowOutput(gen);
    gen.endCell();
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.TABLE_CELL;
  }
}

package oracle.xdo.template.fo.area;

import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.elements.table.TableColumnInfoServer;

/**
 * Area of fo:table: header, bodies and footer stacked (the footer last, whatever the order they
 * were laid out in).
 */
public class TableArea extends BlockArea
{
  private TableColumnInfoServer mColumns;
  /** table-omit-header-at-break: the header is not repeated on the following pages */
  public boolean mOmitHeaderAtBreak;

  public TableArea(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
    // Only the exact value "true" turns it on.
    mOmitHeaderAtBreak = "true".equals(prop.getProperty(AttrKey.FO_TABLE_OMIT_HEADER_AT_BREAK));
  }

  public void setColumnServer(TableColumnInfoServer columns)
  {
    mColumns = columns;
    // Column widths are worked out once, here, from the table's content width at this moment.
    columns.layout(mCombinedRect.getContentWidth());
  }

  /** Restacks the parts (footers to the end) and sizes the table to them. */
  public void updateRectangle(byte stackDir)
  {
    oracle.xdo.common.util.XDOVector ordered = new oracle.xdo.common.util.XDOVector(mChildren.size());
    // Two passes: pass 0 keeps non-footers in their order, and pass 1 appends the footers. This
    // puts a footer laid out before the bodies last.
    for (int pass = 0; pass < 2; pass++)
      for (int i = 0; i < mChildren.size(); i++)
      {
        Object a = mChildren.elementAt(i);
        if ((a instanceof TableFooter) == (pass == 1))
          ordered.addElement(a);
      }
    mChildren = ordered;
    // Parts are stacked from y = 0 in the new order, keeping their x, before the superclass sizes
    // the table.
    int y = 0;
    for (int i = 0; i < mChildren.size(); i++)
    {
      AreaObject a = (AreaObject) mChildren.elementAt(i);
      a.mCombinedRect.setAreaLocation(a.mCombinedRect.getAreaX(), y);
      y += a.mCombinedRect.getAreaHeight();
    }
    super.updateRectangle(stackDir);
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    TableAttribute ta = new TableAttribute();
    // Without a column server the table starts with no column widths. Widths go out in points, for
    // example 72000 millipoints become 72.0.
    if (mColumns != null)
      for (int i = 0; i < mColumns.getColumnCount(); i++)
        ta.setColumnWidth(mColumns.getWidth(i, 1) / 1000f);
    gen.startTable(ta);
    for (int i = 0; i < mChildren.size(); i++)
      ((AreaObject) mChildren.elementAt(i)).doFlowOutput(gen);
    gen.endTable();
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.TABLE;
  }
}

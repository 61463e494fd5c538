/*
 * Sizes a table row from its tallest single-row cell, then stretches each cell to that height, and
 * sends the row to a flow generator with its height in points.
 */
package oracle.xdo.template.fo.area;

import oracle.xdo.flowgenerator.RowAttribute;
import oracle.xdo.generator.Generator;
import oracle.xdo.generator.pseudo.FlowLayoutGenerator;
import oracle.xdo.template.fo.datatype.FOProperties;

/**
 * Area of fo:table-row: cells side by side; every cell spanning one row is made as high as the
 * row. Page breaking does not split a row.
 */
public class TableRow extends BlockArea
{
  public TableRow(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    super(aTree, aInfo, prop);
  }

  public void updateRectangle(byte stackDir)
  {
    int h = mPredefinedHeight > 0 ? mPredefinedHeight : 0;
    for (int i = 0; i < mChildren.size(); i++)
    {
      AreaObject c = (AreaObject) mChildren.elementAt(i);
      // Cells spanning several rows are skipped so they do not push this row up to the height of
      // their whole span.
      if (!(c instanceof TableCell) || ((TableCell) c).mRowsSpanned <= 1)
        h = Math.max(h, c.mCombinedRect.getAreaHeight());
    }
    // A second pass is needed because the height is known only after every child has been
    // measured; fitHeight also runs any layout the cell deferred.
    for (int i = 0; i < mChildren.size(); i++)
    {
      AreaObject c = (AreaObject) mChildren.elementAt(i);
      if (c instanceof TableCell)
        ((TableCell) c).fitHeight(h);
    }
    mCombinedRect.setContentHeight(h);
  }

  public void doFlowOutput(FlowLayoutGenerator gen)
  {
    // The height is in millipoints, so dividing by 1000 gives points: 14500 gives 14.5.
    gen.startRow(new RowAttribute(mCombinedRect.getAreaHeight() / 1000f));
    for (int i = 0; i < mChildren.size(); i++)
      ((AreaObject) mChildren.elementAt(i)).doFlowOutput(gen);
    gen.endRow();
  }

  protected Generator.LayoutArea getAreaType()
  {
    return Generator.LayoutArea.TABLE_ROW;
  }
}

/*
 * Lays out one fo:table-row in a single pass. It counts the columns its cells take and fits the
 * column positions to the row's content width. It then places each cell at the next free column,
 * skipping columns still held by row-spanning cells from rows above. Each cell is laid out in a
 * rectangle as wide as its spanned columns, and its areas are moved to that column and added to
 * the row area. The column server comes from the row's properties and carries span state from row
 * to row; endRow counts the spans down once all cells are placed.
 */
package oracle.xdo.template.fo.elements.table;

import java.util.Vector;

import oracle.xdo.template.fo.area.AreaInfo;
import oracle.xdo.template.fo.area.AreaObject;
import oracle.xdo.template.fo.area.AreaTree;
import oracle.xdo.template.fo.area.TableRow;
import oracle.xdo.template.fo.datatype.AreaRectangle;
import oracle.xdo.template.fo.datatype.AttrKey;
import oracle.xdo.template.fo.datatype.FOProperties;
import oracle.xdo.template.fo.datatype.SimpleProperties;
import oracle.xdo.template.fo.datatype.Status;
import oracle.xdo.template.fo.elements.FOBlock;
import oracle.xdo.template.fo.elements.FOObject;
import oracle.xdo.template.fo.util.Convert;

/**
 * fo:table-row: its cells side by side in the table's columns, the row as high as its highest
 * cell.
 */
public class FOTableRow extends FOBlock
{
  public void init(FOObject parentObj, SimpleProperties prop)
  {
    super.init(parentObj, prop);
    mCanHaveText = false;
  }

  public Status doLayout(AreaTree aTree, AreaInfo aInfo)
  {
    // A row already rendered returns OK with no area, so a repeated call adds nothing.
    if (isFinishedRendering())
      return createResultStatus(Status.ST_OK, (AreaObject) null);
    TableRow row = (TableRow) createAreaObject(aTree, aInfo, mProperties);
    TableColumnInfoServer cols = (TableColumnInfoServer) mProperties.get(AttrKey.FO_TABLE_COLUMN);
    // Without a column server in the properties, a fresh one is used, and its span state lasts
    // only for this row.
    if (cols == null)
      cols = new TableColumnInfoServer();
    // Each cell counts its number-columns-spanned, at least 1, since an absent or non-numeric
    // value converts to 0; cells spanning 2, 1 and unset give 4.
    int cells = 0;
    for (int i = 0; i < mChildren.size(); i++)
      if (mChildren.elementAt(i) instanceof FOTableCell)
        cells += Math.max(1, Convert.convertInt(((FOObject) mChildren.elementAt(i)).mProperties
                   .getProperty(AttrKey.FO_NUMBER_COLUMNS_SPANNED, "1")));
    // Cell counts create columns only when the table declared none; startCell still adds any
    // columns a cell runs past.
    if (cols.getColumnCount() == 0)
      cols.ensureColumns(cells);
    cols.layout(row.mCombinedRect.getContentWidth());
    int col = 0;
    for (int i = 0; i < mChildren.size(); i++)
    {
      if (!(mChildren.elementAt(i) instanceof FOTableCell))
        continue;
      FOTableCell cell = (FOTableCell) mChildren.elementAt(i);
      int num = Convert.convertInt(cell.mProperties.getProperty(AttrKey.FO_COLUMN_NUMBER, "0"));
      // column-number is 1-based, and 0 keeps the running column: a cell with column-number 3 goes
      // to index 2, and the cells after it follow on.
      if (num > 0)
        col = num - 1;
      // If column 1 is still spanned from above, a cell aimed at column 1 lands at column 2.
      while (cols.isSpanned(col))
        col++;
      int colSpan = Math.max(1, Convert.convertInt(cell.mProperties.getProperty(AttrKey.FO_NUMBER_COLUMNS_SPANNED, "1")));
      int rowSpan = Math.max(1, Convert.convertInt(cell.mProperties.getProperty(AttrKey.FO_NUMBER_ROWS_SPANNED, "1")));
      // startCell may add columns and lay them out again at the same width, so the getX and
      // getWidth calls below already include them.
      cols.startCell(cell, col, colSpan, rowSpan);
      AreaInfo ci = new AreaInfo(new AreaRectangle(cols.getX(col), 0, cols.getWidth(col, colSpan),
                                                   aInfo.mRectangle.height));
      Status s = cell.doLayout(aTree, ci);
      for (int j = 0; j < s.mAreaList.size(); j++)
      {
        AreaObject a = (AreaObject) s.mAreaList.elementAt(j);
        // Every area goes to the column's x at the top of the row, whatever position the cell gave
        // it.
        a.mCombinedRect.setAreaLocation(cols.getX(col), 0);
        if (a instanceof oracle.xdo.template.fo.area.TableCell)
        {
          ((oracle.xdo.template.fo.area.TableCell) a).mColumn = col;
          ((oracle.xdo.template.fo.area.TableCell) a).mColumnsSpanned = colSpan;
        }
        Vector v = new Vector(1);
        v.addElement(a);
        row.addChild(aTree.mIdMgr, v);
      }
      // The next cell starts after all columns this cell spans.
      col += colSpan;
    }
    // Counting down after the row means a cell with rowSpan 2 blocks its columns for exactly one
    // following row.
    cols.endRow();
    setRenderingStatus(RDR_FINISHED);
    row.updateRectangle(INLINEDIR);
    return createResultStatus(Status.ST_OK, row);
  }

  public AreaObject createAreaObject(AreaTree aTree, AreaInfo aInfo, FOProperties prop)
  {
    AreaObject ar = new TableRow(aTree, aInfo, mProperties);
    setCurArea(ar);
    return ar;
  }
}

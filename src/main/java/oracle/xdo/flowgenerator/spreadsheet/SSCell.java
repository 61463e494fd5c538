package oracle.xdo.flowgenerator.spreadsheet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

import oracle.xdo.common.io.tree.LeafDataFactory;
import oracle.xdo.excel.xlsx.CellStyle;
import oracle.xdo.excel.xlsx.XLSXWriter;
import oracle.xdo.flowgenerator.CellAttribute;

/**
 * A table cell: its content is its children. Cells of a row sit side by side; a cell covers the
 * sheet rows of its table row (of all the rows it spans) and gets its borders, background and
 * alignment over all of them once its content is written.
 */
public class SSCell extends CellInfo {

  private CellAttribute mAttr;
  /**
   * One sheet row until the row or TableRowSpanCalc sets the count.
   */
  private int mRowRowCount = 1;
  /**
   * Not part of writeData. The style is rebuilt from mAttr on first use and dropped by updateInfo.
   */
  private transient CellStyle mStyle;
  /** rows (relative, first and last) taken by nested tables, which style themselves */
  private transient ArrayList<int[]> mOwnStyleRows = new ArrayList<int[]>();

  private SSCell() {
    mAttr = new CellAttribute();
  }

  public SSCell(CellAttribute ca) {
    mAttr = ca;
  }

  public int getDataType() {
    return SpreadsheetGenerator.DATATYPE_CELL;
  }

  public CellAttribute getAttribute() {
    return mAttr;
  }

  /**
   * The style of the cell's sheet cells; the content writes its font and alignment into it.
   */
  public CellStyle getCellStyle() {
    // Cached until updateInfo. The content writes its font and alignment into this same object.
    if (mStyle == null)
      mStyle = SpreadsheetGenerator.getCellStyle(mAttr, true);
    return mStyle;
  }

  /**
   * @return the sheet rows of the table rows the cell covers
   */
  public int getRowRowCount() {
    return mRowRowCount;
  }

  public void setRowRowCount(int rows) {
    mRowRowCount = rows;
    changed();
  }

  /**
   * @return the sheet rows the cell needs in its own table row: its content's for a cell of one
   *         row, 1 for a cell spanning rows (its content spreads over them)
   */
  public int calcActualRowCount() {
    // For example, a one-row cell whose content takes 3 sheet rows returns 3, and one with no
    // content returns 1. A cell spanning rows returns 1 here, because TableRowSpanCalc grows its
    // last row instead.
    return getRowSpan() > 1 ? 1 : Math.max(1, getRowCount());
  }

  public int calcNextSiblingRow() {
    // Cells of a row sit side by side, so the next sibling starts on this cell's row.
    return getRow();
  }

  public void transferFromParent(CellInfo parent) {
    // A spanning cell gets its count from TableRowSpanCalc, so only one-row cells take their row's
    // count.
    if (getRowSpan() <= 1 && parent != null && parent.getRowCount() != mRowRowCount)
      setRowRowCount(parent.getRowCount());
  }

  public void updateInfo() {
    mStyle = null;
    mOwnStyleRows.clear();
  }

  /**
   * Called after each child is written: a nested table keeps its own borders, so the cell's
   * style is not written over its rows.
   */
  public void removeChildBorder(SpreadsheetGenerator gen, CellInfo child) {
    // Rows are kept in the same relative numbering as getRow(), which is what ownStyle is asked
    // with.
    if (child instanceof SSTable && child.getRowCount() > 0)
      mOwnStyleRows.add(new int[] { child.getRow(), child.getRow() + child.getRowCount() - 1 });
  }

  public boolean render2(SpreadsheetGenerator gen, SSCell cell, SSTable table, XLSXWriter out) {
    // A count below 1 still writes one sheet row and one column.
    int rows = Math.max(1, mRowRowCount);
    int cols = Math.max(1, getColCount());
    int row0 = getRow() + gen.getFirstRow();
    int col0 = getCol();
    CellStyle base = getCellStyle();
    // The inner edges are cleared so the range reads as one box. In a 2x2 cell the top-left sheet
    // cell keeps only its top and left borders.
    for (int r = 0; r < rows; r++) {
      // Rows of a nested table are left alone, so its own borders are not overwritten.
      if (ownStyle(getRow() + r))
        continue;
      for (int c = 0; c < cols; c++) {
        CellStyle s = new CellStyle(base);
        if (r > 0)
          s.setTopBorderStyle(0);
        if (r < rows - 1)
          s.setBottomBorderStyle(0);
        if (c > 0)
          s.setLeftBorderStyle(0);
        if (c < cols - 1)
          s.setRightBorderStyle(0);
        // The generator writes the style cell by cell, so OverlapBorders can add shared borders.
        gen.filterSetCellStyle(col0 + c, row0 + r, s);
      }
    }
    // an empty cell over several sheet cells is merged like one with content
    if (getRowCount() == 0 && (rows > 1 || cols > 1))
      out.setCellSpans(col0, row0, cols, rows);
    return false;
  }

  private boolean ownStyle(int row) {
    for (int[] range : mOwnStyleRows) {
      if (row >= range[0] && row <= range[1])
        return true;
    }
    return false;
  }

  /**
   * The fields are read in the order writeData writes them. The nested-table rows are not stored,
   * so they start empty.
   */
  public void readData(DataInput in, LeafDataFactory ldFac) throws IOException {
    super.readData(in, ldFac);
    mAttr.readData(in, ldFac);
    mRowRowCount = in.readInt();
    mOwnStyleRows = new ArrayList<int[]>();
  }

  public void writeData(DataOutput out, LeafDataFactory ldFac) throws IOException {
    super.writeData(out, ldFac);
    mAttr.writeData(out, ldFac);
    out.writeInt(mRowRowCount);
  }
}

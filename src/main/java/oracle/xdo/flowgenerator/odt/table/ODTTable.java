package oracle.xdo.flowgenerator.odt.table;

import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import oracle.xdo.common.log.Logger;
import oracle.xdo.flowgenerator.CellAttribute;
import oracle.xdo.flowgenerator.FlowGenerator;
import oracle.xdo.flowgenerator.Font;
import oracle.xdo.flowgenerator.List;
import oracle.xdo.flowgenerator.ListStyleManager;
import oracle.xdo.flowgenerator.PageInfo;
import oracle.xdo.flowgenerator.Paragraph;
import oracle.xdo.flowgenerator.RowAttribute;
import oracle.xdo.flowgenerator.TableAttribute;
import oracle.xdo.flowgenerator.odt.ODTObjectStack;
import oracle.xdo.flowgenerator.odt.PageStatus;

/**
 * An open table of an ODT document. It takes the flow calls while it is the innermost open
 * table: content goes into the current cell, a new table is nested there. It fills each row up
 * to the table's column count, with covered cells where a spanning cell reaches.
 */
public class ODTTable implements FlowGenerator {

  private ODTObjectStack mStack;
  private int mColumns;
  /** per column: rows still covered by a cell spanning rows, this row included */
  private int[] mCovered;
  private int mCol;
  private int mCellSpan;
  private boolean mInRow;
  private boolean mInCell;

  /**
   * Writes the start of the table.
   * @param ps master page or page break to start the table with (cleared once used), or null
   */
  public ODTTable(TableAttribute ta, ODTObjectStack stack, PageStatus ps) {
    mStack = stack;
    mColumns = ta.getColumnWidths().size();
    // At least one slot even for a table without columns; startCell grows the array when a span
    // reaches past it.
    mCovered = new int[Math.max(1, mColumns)];
    stack.getTableRender().startTable(ta, ps);
    // The table style has taken the master page or break, so clearing it keeps the following
    // content from repeating it.
    if (ps != null)
      ps.clear();
  }

  private void fillTo(int col) {
    TableRender tr = mStack.getTableRender();
    for (; mCol < col; mCol++) {
      if (covered(mCol))
        tr.coveredCell();
      else
        tr.emptyCell();
    }
  }

  private boolean covered(int col) {
    return col < mCovered.length && mCovered[col] > 0;
  }

  public void startRow() {
    startRow(null);
  }

  public void startRow(RowAttribute ra) {
    if (mInRow)
      endRow();
    mStack.getTableRender().startRow(ra);
    mCol = 0;
    mInRow = true;
  }

  public void startCell(CellAttribute ca) {
    if (!mInRow)
      startRow(null);
    if (mInCell)
      endCell();
    // Column indexes are 1-based; an index at or before the current position takes the next one.
    // E.g. index 3 at position 0 writes two filler cells, then the cell goes at position 2.
    fillTo(Math.max(mCol, ca.getColumnIndex() - 1));
    // a cell never starts on a position a spanning cell covers
    while (covered(mCol)) {
      mStack.getTableRender().coveredCell();
      mCol++;
    }
    mCellSpan = Math.max(1, ca.getColSpan());
    // A span past the table's column count grows the array so its positions are still tracked.
    if (mCol + mCellSpan > mCovered.length) {
      int[] grown = new int[mCol + mCellSpan];
      System.arraycopy(mCovered, 0, grown, 0, mCovered.length);
      mCovered = grown;
    }
    // Every spanned position, this row included, is marked for the row span; endRow counts it
    // down, so a row span of 2 covers the same positions in the next row.
    for (int i = 0; i < mCellSpan; i++)
      mCovered[mCol + i] = Math.max(1, ca.getRowSpan());
    mStack.getTableRender().startCell(ca);
    mInCell = true;
  }

  public void endCell() {
    if (!mInCell) {
      Logger.log(this, "Table structure is not correct. endCell() called without startCell().",
                 Logger.ERROR);
      return;
    }
    TableRender tr = mStack.getTableRender();
    tr.endCell();
    // The positions after the first that the cell spans are written as covered cells.
    for (int i = 1; i < mCellSpan; i++)
      tr.coveredCell();
    mCol += mCellSpan;
    mInCell = false;
  }

  public void endRow() {
    if (!mInRow) {
      Logger.log(this, "Table structure is not correct. endRow() called without startRow().", Logger.ERROR);
      return;
    }
    if (mInCell)
      endCell();
    // Pads the row up to the column count; a row already past it gets nothing more.
    fillTo(mColumns);
    mStack.getTableRender().endRow();
    for (int i = 0; i < mCovered.length; i++) {
      if (mCovered[i] > 0)
        mCovered[i]--;
    }
    mInRow = false;
  }

  public void endTable() {
    if (mInRow)
      endRow();
    mStack.getTableRender().endTable();
    // After the pop this table is no longer the innermost, so flow calls stop coming here.
    mStack.pop();
  }

  /**
   * Starts a table nested in the current cell.
   */
  public void startTable(TableAttribute ta) {
    mStack.push(new ODTTable(ta, mStack, null));
  }

  public void addParagraph(Paragraph para) {
    mStack.getParagraphRender().render(para, null);
  }

  public void addList(List list) {
    mStack.getListRender().render(list, null);
  }

  public Font getFont(String family, int style, float size, int color) {
    return new Font(family, style, size, color);
  }

  public Font getFont(String family, int style, float size, int color, int bgcolor) {
    return new Font(family, style, size, color, bgcolor);
  }

  public Vector getErrors() {
    return null;
  }

  /**
   * Page layouts, page breaks, headers and footers are not part of a table: ignored.
   */
  public void newPage(PageInfo info) {
    Logger.log(this, "A page cannot start inside a table.", Logger.EXCEPTION);
  }

  public void newPage() {
    Logger.log(this, "A page cannot start inside a table.", Logger.EXCEPTION);
  }

  public void startHeader() {
    startHeader(0);
  }

  public void startHeader(int headerType) {
    Logger.log(this, "A header cannot start inside a table.", Logger.ERROR);
  }

  public void endHeader() {
  }

  public void clearHeader() {
  }

  public void startFooter() {
    startFooter(0);
  }

  public void startFooter(int footerType) {
    Logger.log(this, "A footer cannot start inside a table.", Logger.ERROR);
  }

  public void endFooter() {
  }

  public void clearFooter() {
  }

  /**
   * The document's settings and output belong to the ODTGenerator: these do nothing here.
   */
  public void open(String filepath) {
  }

  public void open(OutputStream out) {
  }

  public void close() {
  }

  public void setLocale(String locale) {
  }

  public void setProperties(Properties props) {
  }

  public void setDocumentTitle(String title) {
  }

  public void setInitialPageNumber(int pageNum) {
  }

  public void setDefaultTabWidth(float defaultTabWidth) {
  }

  public void setListStyles(ListStyleManager listStyleManager) {
  }

  public ListStyleManager getListStyles() {
    return null;
  }

  public void startHtmlDiv(String id, Properties attributes) {
  }

  public void endHtmlDiv() {
  }
}

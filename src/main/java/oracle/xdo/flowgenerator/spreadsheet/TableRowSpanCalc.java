package oracle.xdo.flowgenerator.spreadsheet;

import java.util.ArrayList;

/**
 * Follows the cells of one table that span rows: each such cell covers the sheet rows of all the
 * table rows it spans, and the last of them grows when the cell's content needs more rows.
 */
public class TableRowSpanCalc {

  private static final class Span {
    SSCell mCell;
    int mRowsLeft;
    int mSheetRows;
  }

  private Span[] mSpans;

  public TableRowSpanCalc(int colCount) {
    // At least one slot, so a table without a column count still works. updateCell grows the array
    // as needed.
    mSpans = new Span[Math.max(1, colCount)];
  }

  /**
   * A cell has ended.
   * @param colIdx its 0-based column
   */
  public void updateCell(int colIdx, SSCell cell) {
    // One-row cells need no tracking, and a negative column is ignored.
    if (cell.getRowSpan() <= 1 || colIdx < 0)
      return;
    if (colIdx >= mSpans.length) {
      Span[] grown = new Span[colIdx + 1];
      System.arraycopy(mSpans, 0, grown, 0, mSpans.length);
      mSpans = grown;
    }
    Span s = new Span();
    s.mCell = cell;
    s.mRowsLeft = cell.getRowSpan();
    // A new spanning cell replaces any cell still tracked in that column.
    mSpans[colIdx] = s;
  }

  /**
   * A row has ended: its sheet rows count for every cell spanning it; at the last row a cell
   * spans, the row takes the rows its content still needs.
   * @return the largest row span of the cells covering the row (0: none)
   */
  public int updateRow(SpreadsheetGenerator gen, SSRow row) {
    int spanRow = 0;
    ArrayList<Span> ended = new ArrayList<Span>();
    for (int i = 0; i < mSpans.length; i++) {
      Span s = mSpans[i];
      if (s == null)
        continue;
      // The span is read before the count goes down, so a cell's last row still reports it.
      spanRow = Math.max(spanRow, s.mCell.getRowSpan());
      s.mSheetRows += row.getRowCount();
      // The table row counts toward every cell it lies under. At the last row a cell spans, the
      // cell leaves the table.
      if (--s.mRowsLeft <= 0) {
        ended.add(s);
        mSpans[i] = null;
      }
    }
    for (Span s : ended) {
      // The cell is read through the generator's validateLNode, not through the reference kept in
      // the span.
      SSCell cell = (SSCell) gen.validateLNode(s.mCell);
      int need = Math.max(1, cell.getRowCount());
      // For example, a cell spanning 2 rows of one sheet row each has 2 rows, but its content
      // needs 5. The last row gets 3 more rows and the cell covers 5.
      if (need > s.mSheetRows) {
        row.addRowCount(need - s.mSheetRows);
        s.mSheetRows = need;
      }
      cell.setRowRowCount(s.mSheetRows);
    }
    return spanRow;
  }
}

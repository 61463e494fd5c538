/*
 * Records every sheet position a written cell covers, spans included, and logs any position added
 * twice.
 */
package oracle.xdo.flowgenerator.spreadsheet;

import java.util.HashSet;

import oracle.xdo.common.log.Logger;

/**
 * Debug check: logs cells written twice on a sheet.
 */
public class CheckCells {

  private HashSet<Long> mCells = new HashSet<Long>();

  public void addCell(int col, int row, int colSpan, int rowSpan) {
    for (int c = col; c < col + Math.max(1, colSpan); c++) {
      for (int r = row; r < row + Math.max(1, rowSpan); r++) {
        // The key is row shifted 20 bits ORed with column: row 2, col 3 gives 2097155.
        if (!mCells.add(((long) r << 20) | c))
          Logger.log(this, "Cell col=" + c + " row=" + r + " is written twice.", Logger.EXCEPTION);
      }
    }
  }

  public void clear() {
    mCells.clear();
  }
}

package oracle.xdo.flowgenerator.spreadsheet;

import java.util.HashMap;

import oracle.xdo.excel.xlsx.CellStyle;

/**
 * Keeps the borders shared by neighbouring cells: where a cell written before has a border on
 * the edge a new cell shares with it (bottom of the cell above, right of the cell to the left),
 * the new cell gets that border too unless it has its own, so a later style does not hide it.
 */
public class OverlapBorders {

  private HashMap<Long, CellStyle> mBordered = new HashMap<Long, CellStyle>();

  private static Long key(int col, int row) {
    // The row sits above bit 20 and the column in the low 20 bits, so keys stay distinct while col
    // < 1048576. For example, col 3 at row 2 gives 2 * 1048576 + 3 = 2097155.
    return Long.valueOf(((long) row << 20) | col);
  }

  /**
   * @return the style to write at col, row (the top-left of the range up to endCol, endRow),
   *         or null to write cStyle as it is
   */
  public CellStyle updateCellStyle(int col, int row, int endCol, int endRow, CellStyle cStyle) {
    // Stays null while no border is borrowed, so the caller writes cStyle unchanged. A copy is
    // made before any change, so cStyle itself is never modified.
    CellStyle result = null;
    CellStyle above = mBordered.get(key(col, row - 1));
    if (above != null && cStyle.getTopBorderStyle() == 0 && above.getBottomBorderStyle() != 0) {
      result = new CellStyle(cStyle);
      result.setTopBorderStyle(above.getBottomBorderStyle());
      result.setTopBorderColor(above.getBottomBorderColor());
    }
    CellStyle left = mBordered.get(key(col - 1, row));
    if (left != null && cStyle.getLeftBorderStyle() == 0 && left.getRightBorderStyle() != 0) {
      if (result == null)
        result = new CellStyle(cStyle);
      result.setLeftBorderStyle(left.getRightBorderStyle());
      result.setLeftBorderColor(left.getRightBorderColor());
    }
    CellStyle s = result == null ? cStyle : result;
    // Only a bottom or right border can reach a later cell, so only such styles are recorded.
    // Every sheet cell of the range is recorded, so cells below or right of any part of a merged
    // range see the border.
    if (s.getBottomBorderStyle() != 0 || s.getRightBorderStyle() != 0) {
      // Math.max records at least the top-left cell when the end lies before the start.
      for (int r = row; r <= Math.max(row, endRow); r++) {
        for (int c = col; c <= Math.max(col, endCol); c++)
          mBordered.put(key(c, r), s);
      }
    }
    return result;
  }
}

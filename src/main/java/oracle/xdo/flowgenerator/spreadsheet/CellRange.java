package oracle.xdo.flowgenerator.spreadsheet;

import oracle.xdo.excel.xlsx.CellStyle;

/**
 * The cells one piece of a paragraph was written to: first and last column and row, style,
 * spans and text.
 */
public class CellRange {

  private int mStartCol;
  private int mStartRow;
  private int mLastCol;
  private int mLastRow;
  private CellStyle mStyle;
  private int mColSpan;
  private int mRowSpan;
  private String mText;

  /**
   * @param lastCol last column, or -1 when only the start is known
   * @param lastRow last row, or -1 when only the start is known
   */
  public CellRange(int col, int row, int lastCol, int lastRow, CellStyle style, int colSpan,
                   int rowSpan, String text) {
    mStartCol = col;
    mStartRow = row;
    // A negative last column or row means a single cell: the range ends where it starts.
    mLastCol = lastCol < 0 ? col : lastCol;
    mLastRow = lastRow < 0 ? row : lastRow;
    mStyle = style;
    mColSpan = colSpan;
    mRowSpan = rowSpan;
    mText = text;
  }

  public int getStartCol() {
    return mStartCol;
  }

  public int getStartRow() {
    return mStartRow;
  }

  public int getLastCol() {
    return mLastCol;
  }

  public int getLastRow() {
    return mLastRow;
  }

  /**
   * @return the number of columns the ranges cover together, 0 for none
   */
  public static int calcCountCol(CellRange[] crs) {
    if (crs == null || crs.length == 0)
      return 0;
    // Only the leftmost start and rightmost end matter; ranges may overlap or leave gaps.
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
    for (CellRange cr : crs) {
      min = Math.min(min, cr.mStartCol);
      max = Math.max(max, cr.mLastCol);
    }
    // Gaps count: columns 2-4 and 6-7 give 7 - 2 + 1 = 6.
    return max - min + 1;
  }

  /**
   * @return the number of rows the ranges cover together, 0 for none
   */
  public static int calcCountRow(CellRange[] crs) {
    // Null or empty gives 0.
    if (crs == null || crs.length == 0)
      return 0;
    int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
    for (CellRange cr : crs) {
      min = Math.min(min, cr.mStartRow);
      max = Math.max(max, cr.mLastRow);
    }
    return max - min + 1;
  }
}

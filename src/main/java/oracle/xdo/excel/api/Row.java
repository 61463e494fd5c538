package oracle.xdo.excel.api;

import oracle.xdo.excel.common.AutoExpandVector;

/**
 * Row is the class for the rows on a sheet of a file.
 *
 * This class is nearly works like an array. User can use it
 * like an array-like-object. As row is a set of cells,
 * it has APIs for set/get cell and for manage cells.
 */

public class Row {
  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/excel/api/Row.java,v 1.4 2007/08/08 21:46:01 tlee Exp $";

  private AutoExpandVector mCells = new AutoExpandVector();
  /**
   * Default height in points: 255 twentieths of a point, i.e. 12.75.
   */
  private float            mRowHeight = 255f / 20;

  /**
   * Returns a cell indicated by a cell index no.
   *
   * @param colNo a cell index represents a column number to identify the cell in a row.
   *
   * @return a Cell object which locates at the the column no. in the row.
   * @see #createCell
   */
  public Cell getCell(int colNo) {
    // Indexes past the end give null rather than throwing; a deleted slot also gives null.
    if (colNo >= this.mCells.size()) {
      return null;
    } else {
      return (Cell)this.mCells.elementAt(colNo);
    }
  }

  /**
   * Creates a new cell at the column no in a row and returns the new cell.
   *
   * If there is a cell already, then it overwrites the original cell by
   * the new cell.
   *
   * @param colNo a cell(column no) of the new cell.
   * @return a new created Cell which locates at the column no. in the row.
   * @see #getCell
   */

  public Cell createCell(int colNo) {
    Cell c = new Cell();
    // setAt is relied on to grow the vector when colNo is past its end, replacing any existing
    // cell.
    mCells.setAt(colNo, c);
    return c;
  }

  /**
   * Deletes a cell at the column no. in the row.
   *
   * @param colNo a cell which locates at the column no. in the row will be deleted.
   */
  public void deleteCell(int colNo) {
    if (colNo >= this.mCells.size()) {
      return;
    }
    // Nulls the slot instead of removing it so that later cells keep their column numbers.
    this.mCells.setElementAt(null, colNo);
  }

  /**
   *
   * @return a column no. of the first cell of the row.
   */
  public int getFirstCellNo() {
    // Trims trailing null slots so that size reflects the last real cell.
    mCells.shrink();
    int size = mCells.size();
    if (size == 0) {
      return -1;
    }
    //Search index of first non-null cell
    for (int i=0; i<size; i++) {
      Cell c = (Cell)mCells.elementAt(i);
      if (c != null) {
        return i;
      }
    }
    // Reached only when every remaining slot is null.
    return -1;
  }

  /**
   *
   * @return a column no. of the last cell of the row.
   */
  public int getLastCellNo() {
    this.mCells.shrink();
    // After shrink this is the last non-null column, or -1 for an empty row.
    return this.mCells.size() - 1;
  }

  /**
   *  Set the row height.
   *
   * @param height - The height to use for this row.
   *
   */
  public void setHeight(float height) {
    mRowHeight = height;
  }

  /**
   * Returns the height for this row.
   *
   * @return the height for this row.
   */
  public float getHeight() {
    return mRowHeight;
  }
}

package oracle.xdo.excel.api;

/**
 * CellRange represents a rectangular range of the sheet.
 *
 * The general format of a reference to a range of cells is
 * ref1 [ ::<ref2>] where ref1 is the reference of the first
 * cell in the range and ref2 is the reference of the last
 * cell in the range. If ref1 and ref2 refer to the same cell,
 * the reference is interpreted as a reference to a single cell.
 */
public class  CellRange implements Cloneable{

  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/excel/api/CellRange.java,v 1.4 2007/08/08 21:46:01 tlee Exp $";

  private int mSheetNo;
  private int mFirstRowNo;
  private int mLastRowNo;
  private int mFirstColNo;
  private int mLastColNo;

  /**
   * Creates CellRange object which holds the range information.
   * @param sheetNo index of the sheet which has the following range.
   *   Index of the sheet starts from 0, like an array.
   * @param firstRow first row no. of the following range.
   *   Row No starts from 0, like an array index.
   * @param lastRow last row no. of the following range.
   * @param firstCol first column no. of the following range.
   * @param lastCol last column no of the following range.
   */
  public CellRange(int sheetNo, int firstRow, int lastRow, int firstCol, int lastCol) {
    // No ordering is enforced; callers must keep first <= last for rows and columns.
    this.mSheetNo    = sheetNo;
    this.mFirstRowNo = firstRow;
    this.mLastRowNo  = lastRow;
    this.mFirstColNo = firstCol;
    this.mLastColNo  = lastCol;
  }

  /**
   * Clones the CellRange object.
   * @return a cloned CellRange object.
   *
   */

  public Object clone() {
    try {
      // A shallow copy is enough because every field is a primitive int.
      return super.clone();
    } catch(CloneNotSupportedException e) {
      // Cannot happen since this class implements Cloneable; rethrown unchecked so callers need no
      // catch.
      throw new InternalError(e.getMessage());
    }
  }

  /**
   *
   * @return an index of the sheet that specifies
   *         this range.
   */
  public int getSheetNo() {
    return mSheetNo;
  }
  /**
   * sets a index of the sheet that has the following range.
   * @param sheetNo an index of the sheet that specifies this range.
   * @see #getSheetNo
   */
  public void setSheetNo(int sheetNo) {
    this.mSheetNo = sheetNo;
  }

  /**
   *
   * @return a row no. of the first row of the range.
   */
  public int getFirstRowNo() {
    return mFirstRowNo;
  }

  /**
   * Sets a row no of the first row of the range.
   *
   * @param rowNo a row no of the first row of the range.
   * @see #getFirstRowNo
   */
  public void setFirstRowNo(int rowNo) {
    this.mFirstRowNo = rowNo;
  }

  /**
   *
   * @return a row no. of the last row of the range.
   */
  public int getLastRowNo() {
    return mLastRowNo;
  }

  /**
   * Sets a row no of the last row of the range.
   *
   * @param rowNo a row no of the last row of the range.
   * @see #getLastRowNo
   */
  public void setLastRowNo(int rowNo) {
    this.mLastRowNo = rowNo;
  }


  /**
   *
   * @return a column no. of the first column of the range.
   */

  public int getFirstColNo() {
    return mFirstColNo;
  }

  /**
   * Sets a column no of the first column of the range.
   *
   * @param colNo a column no of the first column of the range.
   * @see #getFirstColNo
   */
  public void setFirstColNo(int colNo) {
    this.mFirstColNo = colNo;
  }

  /**
   *
   * @return a column no. of the last column of the range.
   */
  public int getLastColNo() {
    return mLastColNo;
  }

  /**
   * Sets a column no of the last column of the range.
   *
   * @param colNo a column no of the last column of the range.
   * @see #getLastColNo
   */
  public void setLastColNo(int colNo) {
    this.mLastColNo = colNo;
  }
}

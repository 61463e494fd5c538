package oracle.xdo.excel.api;

/*
* Name represents the Named Range object of Excel.
*
* In Excel, when a Fomula refers to a cell range, it can access
* the range by specifying the range cell-by-cell or by giving
* a name to the range. A range may have multiple names in Excel.
*/
public class Name {

  public static final String RCS_ID =
    "$Header: /vob/tmp/xdo/src/oracle/xdo/excel/api/Name.java,v 1.4 2007/08/08 21:46:01 tlee Exp $";

  private String    mNameStr;
  private CellRange mRange;
  /**
   * Creates Name object which has a name String of this name
   * and a range to which this name refers.
   *
   * @param nameStr A String representation of this name.
   * @param range A range of cells to which this name refers.
   */
  public Name(String nameStr, CellRange range) {
    // The range is kept by reference; changes to that CellRange show through this name.
    this.mNameStr = nameStr;
    this.mRange = range;
  }

  /**
   *
   * @return Returns a name String of this name.
   * @see #setNameString
   */
  public String getNameString() {
    return mNameStr;
  }

  /**
   *
   * @param str stores a name String of this name.
   * @see #getNameString
   */
  public void setNameString(String str) {
    this.mNameStr = str;

  }

  /**
   *
   * @return a range of cells to which this name refers.
   * @see #setRange
   */
  public CellRange getRange() {
    return mRange;
  }

  /**
   * Sets a range of cells to which this name refers.
   * @param range a range of cells to which this name refers.
   * @see #getRange
   */
  public void setRange(CellRange range) {
    this.mRange = range;
  }

}

/*
 * Holds a table's cell range as four public column and row numbers, set together by setRange and
 * passed to XLSXWriter.createTable.
 */
package oracle.xdo.excel.xlsx;

/** Table Attribute
 */
public class TableAttribute {
    public int mStartColNo;
    public int mStartRowNo;
    public int mEndColNo;
    public int mEndRowNo;

    public TableAttribute() {
    }

    public void setRange(int startColNo, int startRowNo, int endColNo, int endRowNo) {
        mStartColNo = startColNo;
        mStartRowNo = startRowNo;
        mEndColNo = endColNo;
        mEndRowNo = endRowNo;
    }
}

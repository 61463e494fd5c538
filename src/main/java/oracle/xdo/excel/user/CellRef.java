package oracle.xdo.excel.user;

/**
 * A reference to one cell, such as $A$1, with 0-based numbers and the absolute ($) flags.
 */
public class CellRef {
    private int mColNo;
    private int mRowNo;
    private boolean mAbsCol = false;
    private boolean mAbsRow = false;
    private Sheet mSheet;

    public CellRef(int colNo, int rowNo) {
        mColNo = colNo;
        mRowNo = rowNo;
    }

    /**
     * @param ref e.g. B3, $B$3 or Sheet1!B3 (the sheet part is skipped)
     */
    public CellRef(String ref, Sheet sheet) {
        mSheet = sheet;
        // Only what follows the last ! is parsed, so a sheet name holding ! does not break the
        // cell part.
        int bang = ref.lastIndexOf('!');
        if (bang >= 0) {
            ref = ref.substring(bang + 1);
        }
        int i = 0;
        if (i < ref.length() && ref.charAt(i) == '$') {
            mAbsCol = true;
            i++;
        }
        int start = i;
        while (i < ref.length() && Character.isLetter(ref.charAt(i))) {
            i++;
        }
        // A $ right after the column letters marks the row absolute.
        if (i < ref.length() && ref.charAt(i) == '$') {
            mAbsRow = true;
        }
        // With no letters, as in a row-only reference, the column is -1 and toString leaves it
        // out.
        mColNo = i > start ? oracle.xdo.excel.xlsx.CellRef.colNo(ref.substring(start, i)) : -1;
        mRowNo = oracle.xdo.excel.xlsx.CellRef.rowNo(ref);
    }

    public int getColNo() {
        return mColNo;
    }

    public void setColNo(int colNo) {
        mColNo = colNo;
    }

    public int getRowNo() {
        return mRowNo;
    }

    public void setRowNo(int rowNo) {
        mRowNo = rowNo;
    }

    public boolean getAbsoluteCol() {
        return mAbsCol;
    }

    public boolean getAbsoluteRow() {
        return mAbsRow;
    }

    public void setAbsolute(boolean absCol, boolean absRow) {
        mAbsCol = absCol;
        mAbsRow = absRow;
    }

    public Sheet getSheet() {
        return mSheet;
    }

    /**
     * e.g. $B3: the column, then the row number, each after a $ when absolute.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // A negative column or row is left out. Rows print 1-based: column 1, row 2 with only the
        // column absolute gives $B3.
        if (mColNo >= 0) {
            sb.append(mAbsCol ? "$" : "").append(oracle.xdo.excel.xlsx.CellRef.colString(mColNo));
        }
        if (mRowNo >= 0) {
            sb.append(mAbsRow ? "$" : "").append(mRowNo + 1);
        }
        return sb.toString();
    }
}

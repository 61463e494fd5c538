package oracle.xdo.excel.user;

/**
 * A rectangular range of a sheet, with 0-based numbers and the absolute ($) flags of its
 * corners. As a string it is 'Sheet name'!$A$1:$B$2.
 */
public class CellRange {
    private Sheet mSheet;
    private CellRef mFirst;
    private CellRef mLast;

    /**
     * Numbers are 0-based and stored as given; the corners are not put in order.
     */
    public CellRange(Sheet sheet, int firstCol, int firstRow, int lastCol, int lastRow) {
        mSheet = sheet;
        mFirst = new CellRef(firstCol, firstRow);
        mLast = new CellRef(lastCol, lastRow);
    }

    /**
     * @param range e.g. A1:B2, $A$1:$B$2 or a single cell A1
     */
    public CellRange(String range, Sheet sheet) {
        mSheet = sheet;
        int colon = range.indexOf(':');
        if (colon < 0) {
            // Two separate CellRef objects, so setting one corner never changes the other.
            mFirst = new CellRef(range, sheet);
            mLast = new CellRef(range, sheet);
        } else {
            // Each corner is parsed on its own and keeps its own $ flags.
            mFirst = new CellRef(range.substring(0, colon), sheet);
            mLast = new CellRef(range.substring(colon + 1), sheet);
        }
    }

    public Sheet getSheet() {
        return mSheet;
    }

    public void setSheet(Sheet sheet) {
        mSheet = sheet;
    }

    public int getFirstColNo() {
        return mFirst.getColNo();
    }

    public void setFirstColNo(int colNo) {
        mFirst.setColNo(colNo);
    }

    public int getFirstRowNo() {
        return mFirst.getRowNo();
    }

    public void setFirstRowNo(int rowNo) {
        mFirst.setRowNo(rowNo);
    }

    public int getLastColNo() {
        return mLast.getColNo();
    }

    public void setLastColNo(int colNo) {
        mLast.setColNo(colNo);
    }

    public int getLastRowNo() {
        return mLast.getRowNo();
    }

    public void setLastRowNo(int rowNo) {
        mLast.setRowNo(rowNo);
    }

    public void setAbsolute(boolean firstCol, boolean firstRow, boolean lastCol, boolean lastRow) {
        mFirst.setAbsolute(firstCol, firstRow);
        mLast.setAbsolute(lastCol, lastRow);
    }

    /**
     * The sheet name is quoted (with ' doubled) unless it is a plain word that does not look like a cell.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (mSheet != null) {
            String name = mSheet.getSheetName();
            // A plain name such as Sales stays bare; AB12 looks like a cell and My Sheet has a
            // space, so both are quoted. A quote is doubled: Q'1 becomes 'Q''1'.
            if (name.matches("[A-Za-z_][A-Za-z0-9_.]*") && !name.matches("[A-Za-z]{1,3}[0-9]+")) {
                sb.append(name);
            } else {
                sb.append('\'').append(name.replace("'", "''")).append('\'');
            }
            sb.append('!');
        }
        // A single cell is still written as a pair, e.g. $A$1:$A$1.
        sb.append(mFirst.toString()).append(':').append(mLast.toString());
        return sb.toString();
    }
}

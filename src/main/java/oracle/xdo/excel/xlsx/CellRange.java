/*
 * Joins two A1 cell references with a colon to name a range, either relative or with '$' before
 * each column and each row.
 */
package oracle.xdo.excel.xlsx;

/**
 * A1-style range references. Column and row numbers are 0-based.
 */
public class CellRange {

    /**
     * (0, 0, 2, 2) gives "A1:C3".
     */
    public static String rangeString(int firstCol, int firstRow, int lastCol, int lastRow) {
        return CellRef.toString(firstCol, firstRow) + ":" + CellRef.toString(lastCol, lastRow);
    }

    /**
     * (0, 0, 2, 2) gives "$A$1:$C$3".
     */
    public static String absRangeString(int firstCol, int firstRow, int lastCol, int lastRow) {
        return absRef(firstCol, firstRow) + ":" + absRef(lastCol, lastRow);
    }

    private static String absRef(int colNo, int rowNo) {
        // Rows are shown 1-based: (27, 9) gives "$AB$10".
        return "$" + CellRef.colString(colNo) + "$" + (rowNo + 1);
    }
}

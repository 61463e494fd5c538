package oracle.xdo.excel.xlsx.parts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import oracle.xdo.excel.xlsx.CellRange;
import oracle.xdo.excel.xlsx.CellRef;

/**
 * One conditionalFormatting element: its rules (cfRule elements kept as XML text) and the cells
 * it applies to. The cells are collected one by one while the sheet is written and turned into
 * ranges: a run of cells in a row, and the same run over consecutive rows, make one range.
 */
public class ConditionalFormat {
    private ArrayList<String> mRules = new ArrayList<String>();
    // {firstCol, firstRow, lastCol, lastRow}
    private ArrayList<int[]> mRanges = new ArrayList<int[]>();

    public ConditionalFormat() {
    }

    /**
     * Copies the rules; the cells are not copied.
     */
    public ConditionalFormat(ConditionalFormat cf) {
        // Only the rules are copied. Cell positions belong to the sheet being written and are
        // collected again.
        mRules.addAll(cf.mRules);
    }

    public void addRule(String rule) {
        mRules.add(rule);
    }

    public Iterator iterator() {
        return mRules.iterator();
    }

    public void addCellPosition(int colNo, int rowNo) {
        if (!mRanges.isEmpty()) {
            int[] last = mRanges.get(mRanges.size() - 1);
            // A cell extends the last range only when it is in the same row and the next column.
            // Cells must arrive left to right within a row. For example, (0,0),(1,0),(3,0) give
            // A1:B1 and D1.
            if (last[1] == rowNo && last[2] + 1 == colNo) {
                last[2] = colNo;
                return;
            }
        }
        mRanges.add(new int[] { colNo, rowNo, colNo, rowNo });
    }

    /**
     * @return the sqref: the ranges separated by spaces, e.g. "A1:B3 D5"
     */
    public String getCellRanges() {
        ArrayList<int[]> merged = new ArrayList<int[]>();
        HashMap<String, int[]> open = new HashMap<String, int[]>();
        for (int[] r : mRanges) {
            // Row runs with the same first and last columns join when their rows follow each
            // other, so A1:B1 then A2:B2 give A1:B2. Only the latest run per column span stays
            // open, and a gap row starts a new range.
            String key = r[0] + ":" + r[2];
            int[] m = open.get(key);
            if (m != null && m[3] + 1 == r[1]) {
                m[3] = r[3];
            } else {
                m = new int[] { r[0], r[1], r[2], r[3] };
                merged.add(m);
                open.put(key, m);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int[] m : merged) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // A range of one cell is written as a single reference, e.g. "D5".
            if (m[0] == m[2] && m[1] == m[3]) {
                sb.append(CellRef.toString(m[0], m[1]));
            } else {
                sb.append(CellRange.rangeString(m[0], m[1], m[2], m[3]));
            }
        }
        return sb.toString();
    }
}

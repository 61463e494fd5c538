package oracle.xdo.template.excel.util;

import java.io.Closeable;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.Formula;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.Workbook;

/**
 * Helpers of the Excel template engine: XDO name decoding, sheet, row and cell access, and small
 * text and logging utilities.
 *
 * XDO names carry their parts between question marks: XDO_?FIELD? names the XML element FIELD,
 * XDO_GROUP_?G? the group G, and XDO_REGROUP_?id?level?group-by?sort-by?... a regrouping (see
 * getRegroupElements).
 */
public class ExcelUtil {
    /**
     * A digit must come before or after the point: "5", "-5.", ".5" and "1e3" match, while a bare
     * "." or "e3" does not.
     */
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    private static final int MB = 1024 * 1024;

    /**
     * The parts of an XDO_REGROUP_? name: the group id (its XML element), the element repeated
     * (XDO_CURRGRP_ for the current group of the enclosing regroup), the expression to group by
     * (none: a plain loop) and the expressions to sort by.
     */
    public static class RegroupElements {
        public String groupID;
        public String groupByName;
        public String levelName;
        public String[] sortByNames;
    }

    public ExcelUtil() {
    }

    /**
     * Closes the stream or file, logging instead of throwing; null is ignored.
     */
    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Logger.log(e);
            }
        }
    }

    /**
     * True for a decimal number (sign, digits, point, exponent) that becomes a number cell;
     * NaN, Infinity, hexadecimal and type suffixes are text.
     */
    public static boolean isNumeric(String str) {
        // Surrounding whitespace is ignored, so " 42 " is numeric; null gives false.
        return str != null && NUMBER.matcher(str.trim()).matches();
    }

    /**
     * A formatter for numbers written as text: no grouping, a '.' decimal point and up to 15
     * fraction digits (42 gives "42", 0.5 gives "0.5").
     */
    public static NumberFormat getNumberFormatter() {
        // Locale.US fixes '.' as the decimal point whatever the default locale. A new formatter is
        // made on each call, so callers on different threads never share one.
        return new DecimalFormat("0.###############", DecimalFormatSymbols.getInstance(Locale.US));
    }

    /**
     * Logs the heap in use (for debugging).
     */
    public static void checkMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        // Integer division: less than 1 MB shows as 0MB.
        Logger.log("Memory used: " + (rt.totalMemory() - rt.freeMemory()) / MB + "MB, total: "
                   + rt.totalMemory() / MB + "MB, max: " + rt.maxMemory() / MB + "MB", Logger.STATEMENT);
    }

    /**
     * @return a message telling how long the step took and the heap in use
     */
    public static String logMemoryStatus(String step, long seconds) {
        Runtime rt = Runtime.getRuntime();
        return step + " took " + seconds + " sec, memory used: " + (rt.totalMemory() - rt.freeMemory()) / MB
            + "MB of " + rt.totalMemory() / MB + "MB";
    }

    /**
     * The XML element of an XDO name: the text after its first '?' up to the next one
     * (XDO_?EMP_NAME? gives EMP_NAME); a name without '?' is returned as it is.
     */
    public String getXMLElementName(String name) {
        int start = name.indexOf('?');
        if (start < 0) {
            return name;
        }
        int end = name.indexOf('?', start + 1);
        // With no closing '?', the rest of the name is the element (XDO_?A gives A).
        return end < 0 ? name.substring(start + 1) : name.substring(start + 1, end);
    }

    /**
     * The tag name of a reserved XDO name, without its closing '?' (XDOROOT? gives XDOROOT).
     */
    public String getOrignalTagName(String name) {
        return name.endsWith("?") ? name.substring(0, name.length() - 1) : name;
    }

    public String getStartXMLTag(String tagName) {
        return "<" + tagName + ">";
    }

    public String getEndXMLTag(String tagName) {
        return "</" + tagName + ">";
    }

    public void padLeadingSpace(StringBuffer buffer, int count, String str) {
        for (int i = 0; i < count; i++) {
            buffer.append(' ');
        }
        buffer.append(str);
    }

    /**
     * Doubles the double quotes, as a quoted CSV field needs; null gives "".
     */
    public String escapeDoubleQuotes(String str) {
        return str == null ? "" : str.replace("\"", "\"\"");
    }

    /**
     * Every sheet name of the workbook, mapped to "1" when an XDO_ name refers to the sheet and
     * "0" otherwise.
     */
    public Hashtable getAllSheetsWithXDOName(Workbook workbook) {
        Hashtable table = new Hashtable();
        int n = workbook.getNumberOfSheets();
        for (int i = 0; i < n; i++) {
            // Every sheet starts at "0"; the loop below can only raise a sheet to "1".
            table.put(workbook.getSheetName(i), "0");
        }
        Vector names = workbook.getNames();
        for (int i = 0; i < names.size(); i++) {
            Name name = (Name)names.elementAt(i);
            if (name.getName().startsWith("XDO_")) {
                Sheet sheet = name.getSheet();
                // A name without a sheet marks no sheet.
                if (sheet != null) {
                    table.put(sheet.getSheetName(), "1");
                }
            }
        }
        return table;
    }

    /**
     * The first row of the XDO_METADATA entries: the row after the one whose first cell reads
     * "Data Constraints:" (any case, the colon optional), or the sheet's first row when there is
     * no such row.
     */
    public int getDataConstraintStartRow(Sheet sheet) {
        // A negative first row number is clamped to 0.
        int first = Math.max(sheet.getFirstRowNo(), 0);
        int last = sheet.getLastRowNo();
        for (int i = first; i <= last; i++) {
            Row row = sheet.getRow(i);
            Cell cell = row == null ? null : row.getCell(0);
            // Cells of any type other than 1 are skipped.
            if (cell != null && cell.getType() == 1) {
                String s = cell.getStringValue().trim();
                if (s.equalsIgnoreCase("Data Constraints:") || s.equalsIgnoreCase("Data Constraints")) {
                    // The header row is not an entry. A header on the last row gives last + 1,
                    // past the sheet's rows.
                    return i + 1;
                }
            }
        }
        return first;
    }

    /**
     * Splits XDO_REGROUP_?id?level?group-by?sort-by?sort-by...?; missing parts are null (an empty
     * sort list when there is none).
     */
    public RegroupElements getRegroupElements(String name) {
        RegroupElements e = new RegroupElements();
        int start = name.indexOf('?');
        Vector parts = new Vector();
        if (start >= 0) {
            // split drops trailing empty tokens, so the closing '?' adds no part. For example,
            // XDO_REGROUP_?G1?L??S1? gives G1, L, "", S1: group G1, level L, no group-by, and
            // sorting by S1.
            String[] tokens = name.substring(start + 1).split("\\?");
            for (int i = 0; i < tokens.length; i++) {
                // Only the token at index 2 (group-by) is kept when empty, so the sort expressions
                // start at part 3; other empty tokens are dropped.
                if (i == 2 || tokens[i].length() > 0) {
                    parts.addElement(tokens[i]);
                }
            }
        }
        e.groupID = parts.size() > 0 ? (String)parts.elementAt(0) : null;
        e.levelName = parts.size() > 1 ? (String)parts.elementAt(1) : null;
        // An empty group-by becomes null, which means a plain loop.
        e.groupByName = parts.size() > 2 && ((String)parts.elementAt(2)).length() > 0 ? (String)parts.elementAt(2) : null;
        // No parts beyond the third give an empty array, never null.
        int nSort = Math.max(parts.size() - 3, 0);
        e.sortByNames = new String[nSort];
        for (int i = 0; i < nSort; i++) {
            e.sortByNames[i] = (String)parts.elementAt(3 + i);
        }
        return e;
    }

    /**
     * The row, created when the sheet has none there.
     */
    public Row getRowInSheet(Sheet sheet, int rowNo) {
        Row row = sheet.getRow(rowNo);
        return row != null ? row : sheet.createRow(rowNo);
    }

    /**
     * The cell, created when the row has none there.
     */
    public Cell getColInRow(Row row, int colNo) {
        Cell cell = row.getCell(colNo);
        return cell != null ? cell : row.createCell(colNo);
    }

    /**
     * A copy of the cell's formula whose relative references are moved from row fromRow to row
     * toRow.
     */
    public Formula copyFormula(Cell cell, int fromRow, int toRow) {
        Formula f = cell.getFormula();
        if (f == null) {
            return null;
        }
        Formula copy = (Formula)f.clone();
        // The row shift is toRow - fromRow, 4 when copying from row 3 to row 7 and -4 the other
        // way; the column shift is 0.
        copy.changeAddress(0, toRow - fromRow);
        return copy;
    }

    /**
     * Gives the target sheet the column widths of the source, for the columns the source uses
     * (at least the first 256).
     */
    public void copyColumnWidth(Sheet from, Sheet to) {
        // Columns 0 to 255 are always copied, even when no row reaches them.
        int lastCol = 255;
        int lastRow = from.getLastRowNo();
        for (int i = Math.max(from.getFirstRowNo(), 0); i <= lastRow; i++) {
            Row row = from.getRow(i);
            if (row != null) {
                lastCol = Math.max(lastCol, row.getLastColumnNo());
            }
        }
        for (int c = 0; c <= lastCol; c++) {
            int w = from.getColumnWidth(c);
            // Only widths that differ are set.
            if (w != to.getColumnWidth(c)) {
                to.setColumnWidth(c, w);
            }
        }
    }

    /**
     * Widens the parent area {firstRow, firstCol, lastRow, lastCol} to cover the child area; a
     * negative parent corner counts as not set yet.
     */
    public void acumulateArea(int[] parent, int[] child) {
        for (int i = 0; i < 2; i++) {
            // The first row and column take the smaller value. A negative child corner is skipped,
            // so it never unsets the parent.
            if (child[i] >= 0 && (parent[i] < 0 || child[i] < parent[i])) {
                parent[i] = child[i];
            }
        }
        for (int i = 2; i < 4; i++) {
            // The last row and column take the larger value. For example, parent {-1,-1,-1,-1}
            // with child {2,1,5,3} gives {2,1,5,3}; a further child {1,4,3,6} then gives
            // {1,1,5,6}.
            parent[i] = Math.max(parent[i], child[i]);
        }
    }
}

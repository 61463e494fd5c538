/*
 * Extends XLSXWriter with sheet-name bookkeeping and direct access to the current sheet and its
 * cells. getUniqueSheetName escapes a requested name and appends a "(n)" suffix until the result
 * is not among the names it has already returned. Names are recorded when they are returned; the
 * inherited newSheet does not add to this set.
 */
package oracle.xdo.excel.xlsx;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;

import oracle.xdo.excel.xlsx.objects.Cell;
import oracle.xdo.excel.xlsx.parts.SheetXml;

/** XLSX Writer Extended
 * keeps sheet names unique. (append with number)
 */
public class XLSXWriterEx extends XLSXWriter {
    private HashSet<String> mSheetNames = new HashSet<String>();

    public XLSXWriterEx(String path, Properties props) throws IOException {
        super(path, props);
    }

    /** Get Unique sheet name
     */
    public String getUniqueSheetName(String orgSheetName) {
        // Uniqueness is checked on the escaped form, which is at most 31 characters, so two inputs
        // that escape to the same text collide. E.g. with "Data" taken, the next requests give
        // "Data(2)" and then "Data(3)".
        String sheetName = NameUtil.escapeSheetName(orgSheetName);
        if(mSheetNames.contains(sheetName)) {
            String newName = null;
            for(int i=2; i<Integer.MAX_VALUE; i++) {
                newName = createCopySheetName(sheetName, i);
                if(!mSheetNames.contains(newName)) {
                    break;
                }
            }
            // add to sheet names
            mSheetNames.add(newName);
            return newName;
        } else {
            mSheetNames.add(sheetName);
            return sheetName;
        }
    }

    /**
     * Trims the base so that base plus suffix fits in 31 characters. E.g. a 31-character name with
     * n=2 keeps its first 28 characters plus "(2)".
     */
    public static String createCopySheetName(String orgName, int n) {
        String numStr = "(" + n + ")";
        if(orgName.length() + numStr.length() > 31) {
            orgName = orgName.substring(0, 31 - numStr.length());
        }
        return orgName + numStr;
    }

    public SheetXml getCurrentSheet() {
        return mCurSheet;
    }

    public Cell getCell(int colNo, int rowNo) {
        return mCurSheet.getCell(colNo, rowNo);
    }

}

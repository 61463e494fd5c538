/*
 * Gives a workbook defined name a Name view whose range lives only in the workbook part. Setters
 * turn a CellRange, a raw string or a sheet plus coordinates into a reference string stored
 * through defineName, and getters read that string back and parse it. The WorkbookImpl used to
 * look up sheets and the WorkbookXml holding the definitions are fixed at construction. setName
 * only changes which definition later calls read or write.
 */
package oracle.xdo.excel.user.ximpl;

import java.util.StringTokenizer;

import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.common.WorkbookImpl;
import oracle.xdo.excel.xlsx.parts.WorkbookXml;

public class XNameImpl implements Name {

  public XNameImpl(String name, WorkbookImpl wb, WorkbookXml wbXml) {
    mNameStr   = name;
    mWorkbook  = wb;
    mWorkbookXml  = wbXml;
  }
  public String getName() { return mNameStr;}

  public void setName(String name) {mNameStr = name;}

  /**
   * Splits the stored reference at '!' into a sheet part and a range part. For "'My
   * Sheet'!$A$1:$C$4" the sheet token loses its first and last characters to give My Sheet, the
   * range part becomes a CellRange, and its sheet is looked up by name in the workbook. Returns
   * null when the name has no definition.
   */
  public CellRange getRange() {
    CellRange r = null;

    String rangeStr = mWorkbookXml.getDefinedNameRange(mNameStr);
    if (rangeStr != null) {
      StringTokenizer st = new StringTokenizer(rangeStr,"!");
      String sheetName = st.nextToken();
      if (sheetName.startsWith("'")) { // TODO still not cover the case which name has '
        sheetName = sheetName.substring(1, sheetName.length()-1);
      }
      String range = st.nextToken();
      r = new CellRange(range,null);
      r.setSheet(mWorkbook.getSheet(sheetName));
    }

    return r;
  }

  public void setRange(CellRange range) {
    mWorkbookXml.defineName(mNameStr, range.toString());
  }

  public void setRangeString(String range) {
    mWorkbookXml.defineName(mNameStr, range);
  }

  /**
   * All four ends are marked absolute before the range is converted to the string stored under
   * this name.
   */
  public void setRange(Sheet s, int firstCol, int firstRow, int lastCol, int lastRow) {
    CellRange range = new CellRange(s, firstCol, firstRow, lastCol, lastRow);
    range.setAbsolute(true, true, true, true);
    mWorkbookXml.defineName(mNameStr, range.toString());
  }

  public void setRange(String sheetName, int firstCol, int firstRow, int lastCol, int lastRow) {
    Sheet s = mWorkbook.getSheet(sheetName);
    setRange(s, firstCol, firstRow, lastCol, lastRow);
  }

  public void setRange(int sheetNo, int firstCol, int firstRow, int lastCol, int lastRow) {
    Sheet s = mWorkbook.getSheet(sheetNo);
    setRange(s, firstCol, firstRow, lastCol, lastRow);
  }


  public String getRangeString() {
    return mWorkbookXml.getDefinedNameRange(mNameStr);
  }

  public Sheet getSheet() {
    CellRange range = getRange();
    if (range != null) {
      return range.getSheet();
    }
    return null;
  }

  /**
   * Like the getters below, this parses the definition afresh through getRange and returns -1 when
   * the name is undefined.
   */
  public int getSheetNo() {
    CellRange range = getRange();
    if (range != null) {
      return range.getSheet().getSheetNo();
    }
    return -1;
  }

  public int getFirstRowNo() {
    CellRange range = getRange();
    if (range != null) {
      return range.getFirstRowNo();
    }
    return -1;
  }

  public int getFirstColNo() {
    CellRange range = getRange();
    if (range != null) {
      return range.getFirstColNo();
    }
    return -1;
  }

  public int getLastRowNo() {
    CellRange range = getRange();
    if (range != null) {
      return range.getLastRowNo();
    }
    return -1;
  }

  public int getLastColNo() {
    CellRange range = getRange();
    if (range != null) {
      return range.getLastColNo();
    }
    return -1;
  }

  private String mNameStr;
  private WorkbookImpl mWorkbook;
  private WorkbookXml mWorkbookXml;

}

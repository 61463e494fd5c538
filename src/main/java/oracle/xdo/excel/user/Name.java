/*
 * Declares a defined name that Workbook.createName and getName hand out; its range can be read as
 * corner numbers, a CellRange or text.
 */
package oracle.xdo.excel.user;

/**
 * A defined name of a workbook and the range it refers to.
 */
public interface Name {
    public String getName();

    public CellRange getRange();

    public void setRange(CellRange range);

    /**
     * The overloads give the sheet as an object, a name or a 0-based position.
     */
    public void setRange(Sheet s, int firstCol, int firstRow, int lastCol, int lastRow);

    public void setRange(String sheetName, int firstCol, int firstRow, int lastCol, int lastRow);

    public void setRange(int sheetNo, int firstCol, int firstRow, int lastCol, int lastRow);

    public String getRangeString();

    public Sheet getSheet();

    public int getSheetNo();

    public int getFirstRowNo();

    public int getFirstColNo();

    public int getLastRowNo();

    public int getLastColNo();
}

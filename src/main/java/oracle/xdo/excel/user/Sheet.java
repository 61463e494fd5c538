package oracle.xdo.excel.user;

/**
 * A worksheet. Row numbers are 0-based; the hidden state is 0 visible, 1 hidden, 2 very hidden;
 * column widths are in 1/256 of a character.
 */
public interface Sheet {
    public void deleteRow(int rowNo);

    public void deleteRows(int startRowNo, int endRowNo);

    /**
     * rowNo is 0-based.
     */
    public Row createRow(int rowNo);

    public void close();

    /**
     * @return the first row number, -1 when the sheet has no rows
     */
    public int getFirstRowNo();

    public int getLastRowNo();

    /**
     * @return the row, or null when there is none
     */
    public Row getRow(int rowNo);

    public String getSheetName();

    public void setSheetName(String sheetName);

    /**
     * @return the 0-based position of the sheet in its workbook
     */
    public int getSheetNo();

    public int getHiddenState();

    /**
     * state is 0 visible, 1 hidden or 2 very hidden.
     */
    public void setHiddenState(int state);

    public boolean isProtected();

    /**
     * In 1/256 of a character: 2560 is ten characters.
     */
    public int getColumnWidth(int colNo);

    public void setColumnWidth(int colNo, int width);

    /**
     * Writes the rows up to endRowNo out of memory; they cannot be changed afterwards.
     */
    public void flush(int endRowNo);
}

package oracle.xdo.excel.user;

/**
 * A row of a workbook sheet. Column numbers are 0-based.
 */
public interface Row {
    /**
     * colNo is 0-based.
     */
    public Cell createCell(int colNo);

    /**
     * @return the cell, or null when there is none
     */
    public Cell getCell(int colNo);

    public void deleteCell(int colNo);

    public int getRowNo();

    /**
     * The 0-based numbers of the first and last columns of the row's cells.
     */
    public int getFirstColumnNo();

    public int getLastColumnNo();

    public void setHeight(float rowHeight);

    public float getHeight();

    public void setStyle(CellStyle cellStyle);

    public CellStyle getStyle();

    public void setCustomFormat(boolean customFormat);

    public boolean getCustomFormat();

    public void setCustomHeight(boolean customHeight);

    public boolean getCustomHeight();

    public void setThickBot(boolean thickBot);

    public boolean getThickBot();

    public void setThickTop(boolean thickTop);

    public boolean getThickTop();

    /**
     * The hidden state is read with isHidden and set with setHide.
     */
    public boolean isHidden();

    public void setHide(boolean hide);
}

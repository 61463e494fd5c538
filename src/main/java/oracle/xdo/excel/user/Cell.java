package oracle.xdo.excel.user;

import java.util.Date;

/**
 * A cell of a workbook sheet. Types: 0 number, 1 string, 2 formula, 3 blank, 4 boolean, 5 error,
 * 6 date (a number shown in a date format). Error values are the BIFF error codes (0 #NULL!,
 * 7 #DIV/0!, 15 #VALUE!, 23 #REF!, 29 #NAME?, 36 #NUM!, 42 #N/A).
 */
public interface Cell {
    /**
     * One of the type codes above; a date is 6 though it holds a number.
     */
    public int getType();

    public void setType(int cellType);

    public CellStyle getStyle();

    public void setStyle(CellStyle cellStyle);

    public boolean getBooleanValue();

    public void setBooleanValue(boolean value);

    public int getErrorValue();

    /**
     * errorCode is one of the BIFF codes above, e.g. 7 for #DIV/0!.
     */
    public void setErrorValue(int errorCode);

    public String getStringValue();

    public void setStringValue(String value);

    public double getNumericValue();

    public void setNumericValue(double value);

    public Date getDateValue();

    public void setDateValue(Date d);

    public Formula getFormula();

    /**
     * The formula belongs to this cell.
     */
    public void setFormula(Formula formula);

    public Hyperlink createHyperlink();

    public int getColumnSpan();

    public void setColumnSpan(int colSpan);

    public int getRowSpan();

    public void setRowSpan(int rowSpan);

    public ConditionalFormat getConditionalFormat();

    public void setConditionalFormat(ConditionalFormat cf);
}

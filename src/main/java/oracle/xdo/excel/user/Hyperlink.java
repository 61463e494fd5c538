package oracle.xdo.excel.user;

/**
 * The hyperlink of a cell.
 */
public interface Hyperlink {
    /**
     * @param url an http, https or mailto address, or a place in the workbook such as 'Sheet1'!A1
     */
    public void setURL(String url);
}

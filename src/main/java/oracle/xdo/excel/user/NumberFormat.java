package oracle.xdo.excel.user;

/**
 * A number format code, e.g. #,##0.00.
 */
public interface NumberFormat {
    public String getFormatString();

    /**
     * format is a number format code such as 0.00%.
     */
    public void setFormatString(String format);
}

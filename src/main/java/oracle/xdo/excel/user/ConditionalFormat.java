package oracle.xdo.excel.user;

/**
 * The conditional format a cell belongs to; it is only passed from cell to cell.
 */
public interface ConditionalFormat {
}

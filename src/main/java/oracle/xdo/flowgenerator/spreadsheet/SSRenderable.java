package oracle.xdo.flowgenerator.spreadsheet;

import oracle.xdo.excel.xlsx.XLSXWriter;

/**
 * A node of the spreadsheet layout tree that writes itself: render1 before its children,
 * render2 after them.
 */
public interface SSRenderable {

  /**
   * @param cell the innermost enclosing table cell, or null
   * @param table the innermost enclosing table, or null
   * @return true when the children are not to be rendered
   */
  public boolean render1(SpreadsheetGenerator gen, SSCell cell, SSTable table, XLSXWriter out);

  /**
   * Called after the children, with the same enclosing cell and table as render1.
   */
  public boolean render2(SpreadsheetGenerator gen, SSCell cell, SSTable table, XLSXWriter out);
}

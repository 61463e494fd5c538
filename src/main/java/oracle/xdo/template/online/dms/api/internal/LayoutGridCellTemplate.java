package oracle.xdo.template.online.dms.api.internal;

/**
 * A cell of a layout grid, spanning rows and columns.
 */
public interface LayoutGridCellTemplate extends ComponentTemplate
{
  /**
   * The number of grid rows the cell covers. getColumnSpan does the same for columns.
   */
  int getRowSpan();

  int getColumnSpan();
}

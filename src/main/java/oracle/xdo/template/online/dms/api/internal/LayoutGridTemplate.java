package oracle.xdo.template.online.dms.api.internal;

import java.util.List;
import java.util.Map;

/**
 * A layout grid: rows of cells that hold other template items.
 */
public interface LayoutGridTemplate extends ComponentTemplate
{
  /**
   * The cells grouped by grid row. The widths come from getGridColumnWidths.
   */
  List<List<LayoutGridCellTemplate>> getGridCellRows();

  List<String> getGridColumnWidths();

  Map<String, String> getGridStyleProperties();
}

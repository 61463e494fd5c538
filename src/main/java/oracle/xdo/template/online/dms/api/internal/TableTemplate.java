package oracle.xdo.template.online.dms.api.internal;

import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.common.internal.DataFormatter;

/**
 * A table: columns of fields with their headers, types and formats, group levels with their total
 * rows, and, for a table of column values (an LOV), the column asked for and its sort.
 */
public interface TableTemplate extends ComponentTemplate
{
  int getColumnCount();

  String getColumnName(int columnIndex);

  List<IData.TYPE> getColumnTypes();

  IData.TYPE getColumnType(int columnIndex);

  DataFormatter getDataFormatter(int columnIndex);

  /**
   * Looks up a formatter by field ID instead of by column index.
   */
  DataFormatter getDataFormatter(String fieldID);

  FieldTemplate getFieldTemplate(int columnIndex);

  /** Whether the first column is a grouping column. */
  boolean hasGroupings();

  /**
   * Whether the column shows a function (an aggregate) rather than a plain field.
   */
  boolean hasColumnFunctor(int columnIndex);

  /**
   * The number of group levels. Total rows and subtotal rows are asked for by level.
   */
  int getNumberOfGroups();

  List<String> getAggregateFieldIDs();

  List<String> getFieldBindings();

  /** The field of a total row of a group level under a column. */
  FieldTemplate getTotalRowField(int groupLevel, int columnIndex);

  boolean hasSubtotalRowAt(int groupLevel);

  List<FieldTemplate> getTotalRowCellFieldTamplates();

  List<BindingInfo> getBindingInfoList();

  BindingInfo getBindingInfo(int columnIndex);

  List<String> getTableHeaderLabels();

  List<Map<String, String>> getTableColumnHeaderFoProperties();

  List<Map<String, String>> getTableColumnFoProperties();

  String getSummaryForAccessibility();

  /** Whether the table lists the values of one column (an LOV). */
  boolean forColumnLOVs();

  /**
   * For an LOV table, the index of the column whose values are asked for.
   * getRequestColumnSortDirection gives its sort.
   */
  int getRequestColumnIndex();

  String getRequestColumnSortDirection();
}

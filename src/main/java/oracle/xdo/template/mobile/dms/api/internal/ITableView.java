package oracle.xdo.template.mobile.dms.api.internal;

import java.util.List;
import java.util.Map;

import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;

/**
 * The data of a table: a view per field and the rows that pass the table's filters.
 */
public interface ITableView
{
  BusinessContext getBusinessContext();

  String getContextPath();

  IComponentData getComponentData();

  Map<String, IDataFieldView> getDataFieldViewMap();

  /**
   * The indices of the records that pass the table's filters, out of getRecordCount.
   */
  List<Integer> getFilteredRowIndices();

  int getRecordCount();
}

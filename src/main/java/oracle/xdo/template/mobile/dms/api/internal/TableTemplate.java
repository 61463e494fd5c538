package oracle.xdo.template.mobile.dms.api.internal;

import java.util.List;

import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;

/**
 * A table: columns of fields, group levels and their total rows.
 */
public interface TableTemplate extends ComponentTemplate
{
  int getColumnCount();

  /**
   * The field of one column.
   */
  FieldTemplate getFieldTemplate(int columnIndex);

  /** The field of a total row of a group level under a column. */
  FieldTemplate getTotalRowField(int groupLevel, int columnIndex);

  List<BindingInfo> getBindingInfoList();

  BindingInfo getBindingInfo(int columnIndex);

  /**
   * The index of the column that the request is made for.
   */
  int getRequestColumnIndex();

  /**
   * How many group levels the table has; these are the levels getTotalRowField takes.
   */
  int getNumberOfGroups();
}

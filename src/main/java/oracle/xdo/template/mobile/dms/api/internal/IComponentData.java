package oracle.xdo.template.mobile.dms.api.internal;

import java.util.List;

import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IFieldView;

/**
 * The data of one component (a table, list, chart...) at its context path: a view per data field
 * and the field views its template asks for, in template order.
 */
public interface IComponentData
{
  String getContextPath();

  /**
   * The view of the data field with the given ID.
   */
  IDataFieldView getDataFieldView(String fieldID);

  /**
   * The field views the template asks for, in template order.
   */
  List<IFieldView> getTemplateFieldViews();
}

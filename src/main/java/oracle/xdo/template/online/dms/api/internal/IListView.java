/*
 * populateView takes the viewer's settings; getListOfValues returns the values as data tuples,
 * alongside the field view, business context and context path the list reads its field through.
 */
package oracle.xdo.template.online.dms.api.internal;

import java.util.List;

import oracle.xdo.template.online.dms.api.IViewContext;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.internal.DataTuple;
import oracle.xdo.template.online.dms.common.internal.IDataFieldView;

/**
 * The data of a list: the distinct values of its field.
 */
public interface IListView
{
  void populateView(IViewContext viewContext);

  List<DataTuple> getListOfValues();

  IDataFieldView getDataFieldView();

  BusinessContext getBusinessContext();

  String getContextPath();
}

package oracle.xdo.template.online.dms.data;

import java.util.List;
import java.util.Map;

import oracle.xdo.template.online.dms.api.IViewContext;
import oracle.xdo.template.online.dms.api.internal.IListView;
import oracle.xdo.template.online.dms.api.internal.ListTemplate;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.DataTuple;
import oracle.xdo.template.online.dms.common.internal.IDataFieldView;

/**
 * The data of a list: the distinct values of its field over the rows of its data, in the list's
 * sort order (first seen first when it has none). The field views are those of the list's data
 * rows, by field ID.
 */
public class ListView implements IListView
{
  private final ListTemplate mTemplate;
  private final Map<String, ? extends IDataFieldView> mFieldViews;
  private List<DataTuple> mValues = null;

  public ListView(ListTemplate template, Map<String, ? extends IDataFieldView> fieldViews)
  {
    mTemplate = template;
    mFieldViews = fieldViews;
  }

  public void populateView(IViewContext viewContext)
  {
    String order = mTemplate.getSortOrder();
    // Only the exact texts "ascending" and "descending" sort. Anything else, null included, keeps
    // the order in which values are first seen.
    IData.SORT_ORDER sortOrder = "ascending".equals(order) ? IData.SORT_ORDER.ASCENDING
      : "descending".equals(order) ? IData.SORT_ORDER.DESCENDING : null;
    mValues = getDataFieldView().getListOfValues(null, sortOrder);
  }

  public List<DataTuple> getListOfValues()
  {
    // Null until populateView has run.
    return mValues;
  }

  public IDataFieldView getDataFieldView()
  {
    // Null when the list's field ID has no view; populateView then fails.
    return mFieldViews.get(mTemplate.getFieldID());
  }

  public BusinessContext getBusinessContext()
  {
    return mTemplate.getBusinessContext();
  }

  public String getContextPath()
  {
    return mTemplate.getContextPath();
  }
}

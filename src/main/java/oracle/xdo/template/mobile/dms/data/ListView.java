package oracle.xdo.template.mobile.dms.data;

import java.util.List;

import oracle.xdo.template.mobile.dms.api.IViewContext;
import oracle.xdo.template.mobile.dms.api.internal.IListView;
import oracle.xdo.template.mobile.dms.api.internal.ListTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.DataTuple;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;

/**
 * The data of a list: the distinct values of its field over the rows that pass its filters, in
 * the list's sort order (first seen first when it has none).
 */
public class ListView implements IListView
{
  private final ComponentData mComponentData;
  private final ListTemplate mTemplate;
  private List<DataTuple> mValues = null;

  public ListView(ComponentData componentData, ListTemplate template)
  {
    mComponentData = componentData;
    mTemplate = template;
  }

  public void populateView(IViewContext viewContext)
  {
    // Lists only the rows that pass the component's filters.
    populateFrom(mComponentData.getFilteredRowIndices());
  }

  /** Populates the list from the given rows (of those that pass its filters). */
  public void populateFrom(List<Integer> rows)
  {
    // Only the exact strings "ascending" and "descending" set an order. Anything else, null
    // included, keeps first-seen order.
    String order = mTemplate.getSortOrder();
    IData.SORT_ORDER sortOrder = "ascending".equals(order) ? IData.SORT_ORDER.ASCENDING
      : "descending".equals(order) ? IData.SORT_ORDER.DESCENDING : null;
    mValues = getDataFieldView().getListOfValues(rows, sortOrder);
  }

  /**
   * Null until the view is populated.
   */
  public List<DataTuple> getListOfValues()
  {
    return mValues;
  }

  public IDataFieldView getDataFieldView()
  {
    return mComponentData.getDataFieldView(mTemplate.getFieldID());
  }

  public BusinessContext getBusinessContext()
  {
    return mTemplate.getBusinessContext();
  }

  public String getContextPath()
  {
    return mComponentData.getContextPath();
  }
}

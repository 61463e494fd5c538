package oracle.xdo.template.mobile.dms.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.mobile.dms.api.internal.IComponentData;
import oracle.xdo.template.mobile.dms.api.internal.ITableView;
import oracle.xdo.template.mobile.dms.api.internal.TableTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;

/**
 * The data of a table: a view per field the table reads (its columns, filters and conditional
 * formats) and the rows that pass its filters.
 */
public class TableView implements ITableView
{
  private final ComponentData mComponentData;
  private final TableTemplate mTemplate;
  private final Map<String, IDataFieldView> mFieldViews = new LinkedHashMap<String, IDataFieldView>();
  private List<Integer> mFilteredRows = null;

  public TableView(ComponentData componentData, TableTemplate template)
  {
    mComponentData = componentData;
    mTemplate = template;
    for (String fieldID : template.getUsedDataFields())
      mFieldViews.put(fieldID, componentData.getDataFieldView(fieldID));
  }

  public BusinessContext getBusinessContext()
  {
    return mTemplate.getBusinessContext();
  }

  public String getContextPath()
  {
    return mComponentData.getContextPath();
  }

  public IComponentData getComponentData()
  {
    return mComponentData;
  }

  public Map<String, IDataFieldView> getDataFieldViewMap()
  {
    return mFieldViews;
  }

  public List<Integer> getFilteredRowIndices()
  {
    if (mFilteredRows == null)
      mFilteredRows = mComponentData.getFilteredRowIndices();
    return mFilteredRows;
  }

  public int getRecordCount()
  {
    return getFilteredRowIndices().size();
  }
}

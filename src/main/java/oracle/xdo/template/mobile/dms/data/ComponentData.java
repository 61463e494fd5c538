package oracle.xdo.template.mobile.dms.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.mobile.dms.api.internal.ComponentTemplate;
import oracle.xdo.template.mobile.dms.api.internal.FieldTemplate;
import oracle.xdo.template.mobile.dms.api.internal.IComponentData;
import oracle.xdo.template.mobile.dms.api.internal.IDataSet;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.internal.DMSFilter;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.dataset.View;

/**
 * The data of one component: a view over the rows at the component's context path (the business
 * context's path for the whole report) and a field view per data field, made on first use.
 */
public class ComponentData implements IComponentData
{
  private final IDataSet mDataSet;
  private final BusinessContext mBusinessContext;
  private final Template mTemplate;
  private final String mContextPath;
  private View mView = null;
  private final Map<String, IDataFieldView> mFieldViews = new HashMap<String, IDataFieldView>();

  public ComponentData(IDataSet dataSet, BusinessContext businessContext)
  {
    mDataSet = dataSet;
    mBusinessContext = businessContext;
    mTemplate = null;
    // Without a template, the component covers the business context's path.
    mContextPath = businessContext.getContextPath();
  }

  public ComponentData(IDataSet dataSet, Template template)
  {
    mDataSet = dataSet;
    // The template's own business context and context path win; the data set's context and the
    // business context's path are the fallbacks.
    mBusinessContext = template.getBusinessContext() != null ? template.getBusinessContext()
      : dataSet.getBusinessContext();
    mTemplate = template;
    mContextPath = template.getContextPath() != null ? template.getContextPath()
      : mBusinessContext.getContextPath();
  }

  public String getContextPath()
  {
    return mContextPath;
  }

  public Template getTemplate()
  {
    return mTemplate;
  }

  public View getComponentView()
  {
    if (mView == null)
      mView = ((DataSet) mDataSet).createView(mContextPath);
    return mView;
  }

  public IDataFieldView getDataFieldView(String fieldID)
  {
    IDataFieldView v = mFieldViews.get(fieldID);
    if (v == null)
    {
      // The view is cached per field ID. A null field type makes DataFieldView take the column's
      // type.
      v = new DataFieldView(fieldID, getComponentView(), mBusinessContext.getFieldType(fieldID),
                            mBusinessContext.getLocale());
      mFieldViews.put(fieldID, v);
    }
    return v;
  }

  /**
   * The rows that pass the template's filters, in view order; all rows when it has none. The
   * field views the filters read are made as needed.
   */
  public List<Integer> getFilteredRowIndices()
  {
    int size = getComponentView().getRowCount();
    DMSFilter filter = mTemplate == null ? null : mTemplate.getFilter();
    // With no predicates every row passes, as 0 to size-1.
    if (filter == null || filter.getPredicates().isEmpty())
    {
      List<Integer> all = new ArrayList<Integer>(size);
      for (int i = 0; i < size; i++)
        all.add(i);
      return all;
    }
    Map<String, IDataFieldView> fields = new HashMap<String, IDataFieldView>();
    // Only the fields the filter reads are made, keyed by field ID, the key DMSPredicate.evaluate
    // looks fields up by.
    for (String fieldID : filter.getUsedDataFields())
      fields.put(fieldID, getDataFieldView(fieldID));
    return filter.filter(null, size, fields);
  }

  /** The views of the template's fields, in template order (one for a single field). */
  public List<IFieldView> getTemplateFieldViews()
  {
    List<IFieldView> views = new ArrayList<IFieldView>();
    if (mTemplate instanceof ComponentTemplate)
    {
      List<FieldTemplate> fields = ((ComponentTemplate) mTemplate).getFieldTemplates();
      if (fields != null)
        for (FieldTemplate ft : fields)
          views.add(getFieldView(ft));
    }
    else if (mTemplate instanceof FieldTemplate)
      views.add(getFieldView((FieldTemplate) mTemplate));
    return views;
  }

  /**
   * The view of a template field: for a computed field (a functor that is not a plain
   * aggregation of one field) an expression view over the data field views it reads.
   */
  private IFieldView getFieldView(FieldTemplate ft)
  {
    IValueExpression expr = ft.getValueExpression();
    // Plain fields and aggregations of one field read the data field itself.
    if (!ft.isFunctor() || expr == null || expr.isUnaryAggregation())
      return getDataFieldView(ft.getFieldID());
    Map<String, IDataFieldView> fields = new HashMap<String, IDataFieldView>();
    if (ft.getUsedDataFields() != null)
      for (String fieldID : ft.getUsedDataFields())
        fields.put(fieldID, getDataFieldView(fieldID));
    // The row count matches the component view, so the expression view covers the same rows.
    return new ExpressionFieldView(ft.getFieldID(), expr, fields, getComponentView().getRowCount());
  }
}

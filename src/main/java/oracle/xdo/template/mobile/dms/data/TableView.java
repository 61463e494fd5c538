/*
 * Gathers, for a table template, the data field view of every field it uses, taken from the shared
 * ComponentData so views are reused, and keeps the filtered rows once asked for.
 * getExpressionFieldMap builds the computed columns once: for each field with a formula beyond a
 * bare field it binds each formula variable to a column of the component view, fills the formula's
 * value per record and adds the result as a formula column of a DataStore over that view.
 */
package oracle.xdo.template.mobile.dms.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.api.internal.FieldTemplate;
import oracle.xdo.template.mobile.dms.api.internal.IComponentData;
import oracle.xdo.template.mobile.dms.api.internal.ITableView;
import oracle.xdo.template.mobile.dms.api.internal.TableTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.dataset.View;
import oracle.xdo.template.mobile.dms.formula.ExpressionField;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.mediation.DataStore;
import oracle.xdo.template.mobile.dms.service.xpt.XPTDataField;

/**
 * The data of a table: a view per field the table reads (its columns, filters and conditional
 * formats) and the rows that pass its filters.
 */
public class TableView implements ITableView
{
  private static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.data");

  private final ComponentData mComponentData;
  private final TableTemplate mTemplate;
  /**
   * Insertion order keeps the order in which the template yields its used fields.
   */
  private final Map<String, IDataFieldView> mFieldViews = new LinkedHashMap<String, IDataFieldView>();
  private List<Integer> mFilteredRows = null;
  private Map<String, ExpressionField> mExpressionFields = null;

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
    // The rows are computed once; later calls return the same list, even if the template's filter
    // changes meanwhile.
    if (mFilteredRows == null)
      mFilteredRows = mComponentData.getFilteredRowIndices();
    return mFilteredRows;
  }

  public int getRecordCount()
  {
    return getFilteredRowIndices().size();
  }

  /**
   * The computed columns of the table (its fields with a formula beyond a bare field), by field
   * ID: each a formula field over the table's records, filled with the formula's value per record.
   */
  public Map<String, ExpressionField> getExpressionFieldMap()
  {
    // The map is cached after the first call, including an empty one when the template has no
    // fields, so failed formulas are not retried.
    if (mExpressionFields != null)
      return mExpressionFields;
    mExpressionFields = new LinkedHashMap<String, ExpressionField>();
    List<FieldTemplate> fields = mTemplate.getFieldTemplates();
    if (fields == null)
      return mExpressionFields;
    View view = mComponentData.getComponentView();
    // A single store serves all computed columns made in this call, so each formula column is
    // added to the same store.
    DataStore store = new DataStore(view, getBusinessContext());
    for (FieldTemplate ft : fields)
    {
      // Only XPTDataField carries a handler; other field templates and terminal formulas, which
      // read one field as is, are skipped.
      ExpressionHandler eh = ft instanceof XPTDataField ? ((XPTDataField) ft).getExpressionHandler() : null;
      if (eh == null || eh.isTerminalExpression())
        continue;
      try
      {
        for (String var : eh.getUsedVariables())
        {
          ExpressionField df = new ExpressionField(var, store);
          // Each variable gets the index of its column in the component view, so the formula reads
          // that column's values.
          df.setFieldIndex(view.addColumn(var, false));
          eh.bindDataField(df);
        }
        ExpressionField ef = new ExpressionField(ft.getFieldID(), store);
        // The variables must be bound before fillValues, since it evaluates the handler for the
        // records.
        ef.fillValues(eh);
        ef.setFieldIndex(store.addFormulaColumn(ft.getFieldID(), ef));
        mExpressionFields.put(ft.getFieldID(), ef);
      }
      catch (FormulaException e)
      {
        // A failing formula is logged and left out of the map while the other columns are still
        // built; columns already added for its variables stay in the view.
        sLog.warning("Computed column " + ft.getFieldID() + " failed: " + e.getMessage());
      }
    }
    return mExpressionFields;
  }
}

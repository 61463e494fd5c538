/*
 * Formats the cell values, aggregate values and conditional styles for a table template and
 * precomputes its analytic expressions, writing style attributes through the inherited
 * mXmlStreamWriter. The constructor caches the template columns, field views and lookup maps, and
 * sizes mCumulator to one slot per column. mCumulator carries running totals: initCumulator sets 0
 * for running-total columns and NaN for the rest. Each numeric getCellValue call then adds into
 * its column's slot, so the calls must come in row order, and initCumulator restarts the sums.
 * initializeAnalyticFunction binds the group row indices into each column's expression before
 * those columns are evaluated. The inherited lifecycle hooks are empty.
 */
package oracle.xdo.template.mobile.dms.service.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

import oracle.xdo.template.mobile.dms.api.IRenderer;
import oracle.xdo.template.mobile.dms.api.IViewContext;
import oracle.xdo.template.mobile.dms.api.internal.FieldTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ITableView;
import oracle.xdo.template.mobile.dms.api.internal.TableTemplate;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.common.internal.DataFormatter;
import oracle.xdo.template.mobile.dms.common.internal.DataTuple;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IFieldView;
import oracle.xdo.template.mobile.dms.data.DataSummaryView;
import oracle.xdo.template.mobile.dms.data.ExpressionFieldView;
import oracle.xdo.template.mobile.dms.data.TableView;
import oracle.xdo.template.mobile.dms.formula.BaseDataGrid;
import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionField;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.function.AggregateFunction;
import oracle.xdo.template.mobile.dms.formula.function.AnalyticFunction;
import oracle.xdo.template.mobile.dms.formula.impl.AnalyticFunctionExpression;
import oracle.xdo.template.mobile.dms.formula.impl.ExpressionHandlerImpl;
import oracle.xdo.template.mobile.dms.formula.impl.RunningAggregateExpression;
import oracle.xdo.template.mobile.dms.service.xpt.XPTAggregateField;
import oracle.xdo.template.mobile.dms.service.xpt.XPTConditionalFormatting;
import oracle.xdo.template.mobile.dms.service.xpt.XPTFormulaBinding;
import oracle.xdo.template.mobile.dms.service.xpt.XPTTable;
import oracle.xdo.template.mobile.dms.service.xpt.XPTTableColumn;
import oracle.xdo.template.mobile.dms.util.DMSDataUtil;

public class TableRenderer extends Renderer {
	protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.render");
	
  ITableView mTableView = null;
  XPTTable mXptTable = null;
  List<XPTTableColumn> mTableColumns = null;
  /**
   * One slot per column: NaN means the column is not accumulated, any other value is its running
   * total so far.
   */
  List<Double> mCumulator = null;
  Locale mLocale = null;
  /**
   * Number of leading group columns; initializeAnalyticFunction skips this many columns.
   */
  int mNumGroups = 0;
  int mNumColumns = 0;
  boolean bResetGroupRunningTotal = false;
  /**
   * Set only by the first updateIndices call; later summaries do not replace it.
   */
  List<Integer> mUpdatedIndices = null;
  List<IFieldView> mFieldViews = null;
  XPTConditionalFormatting mConditionalFormatting = null;
  Map<String, IDataFieldView> mIDataFieldViewMap = null;
  Map<String, ExpressionField> mExpressionFieldMap = null;
  BusinessContext mBusinessContext = null;
  public TableRenderer(ITableView tableView, TableTemplate xptTable)
  {
    super(xptTable.getBusinessContext());
    mTableView = tableView;
    mXptTable = (XPTTable)xptTable;
    mNumColumns = mXptTable.getColumnCount();
    mTableColumns  = mXptTable.getColumns();
    // Only reserves capacity; initCumulator fills the slots.
    mCumulator= new ArrayList<Double>(mTableColumns.size());
    initCumulator();
    mConditionalFormatting = mXptTable.getConditionalFormatting();
    mIDataFieldViewMap = mTableView.getDataFieldViewMap();
    // The cast requires the view to be a TableView.
    mExpressionFieldMap = ((TableView)mTableView).getExpressionFieldMap();
    mNumGroups = xptTable.getNumberOfGroups();
    mBusinessContext = mTableView.getBusinessContext();
    mContextPath  = mTableView.getContextPath();
    mLocale = mBusinessContext.getLocale();
    mFieldViews = mTableView.getComponentData().getTemplateFieldViews();
  }

  void updateIndices(DataSummaryView summary)
  {
   if(mUpdatedIndices==null)
   {
     mUpdatedIndices = summary.getAllLeafIndices();
   }
  }

  List<Integer> getUpdatedIndices()
  {
    return mUpdatedIndices;
  }

  /**
   * Clears and refills the slots, e.g. three columns where only the second has a running total
   * give [NaN, 0.0, NaN]; every column is expected to have a formula binding.
   */
  void initCumulator()
  {
    mCumulator.clear();
    for(int i=0; i < mTableColumns.size(); i++)
    {
      XPTTableColumn col = mTableColumns.get(i);
      XPTFormulaBinding bnd = col.getFormulaBinding();
      Double v = bnd.hasRunningTotal()? new Double(0) : new Double(Double.NaN);
      mCumulator.add(v);
    }
  }

  List<Double> getCumulator()
  {
    return mCumulator;
  }

  public List<XPTTableColumn> getTableColumns()
  {
    return mTableColumns;
  }

  public int getColumnCount()
  {
    return mNumColumns;
  }

  public int getRowCount()
  {
    return mTableView.getRecordCount();
  }

  /**
   * Takes the filtered row indices and the sort order bound to the template's request column, and
   * asks the field view for its values; a null field view is logged and yields null.
   */
  List<DataTuple> generateLOVs(IFieldView ifv)
  {
    List<DataTuple> lovs = null;
    if(ifv != null)
    {
      List<Integer> indices = mTableView.getFilteredRowIndices();
      int reqIdx = mXptTable.getRequestColumnIndex();
      BindingInfo bndInfo = mXptTable.getBindingInfo(reqIdx);
      IData.SORT_ORDER sortOrder = bndInfo.getSortOrder();
      lovs = ifv.getListOfValues(indices, sortOrder);
    }
    else
    {
      sLog.severe("Field view doesn't exist for the LOVs request!");
    }
    return lovs;
  }

  /**
   * Conditional styles win and column defaults fill only missing keys, e.g. defaults {color:black,
   * font-weight:bold} with conditional {color:red} give {color:red, font-weight:bold}. Keys are
   * added into the map returned by getConditionalStyling, and without a conditional map the
   * defaults are returned unchanged.
   */
  Map<String, String> mergeConditionalProperties(XPTConditionalFormatting ccf, Map<String, String> cssMap, int rowIndex)
  {
    Map<String, String> colCssMap = cssMap;
    if(ccf != null)
    {
      Map<String, String> colMap = ccf.getConditionalStyling(rowIndex, mIDataFieldViewMap);
      if(colMap != null)
      {
        //Collect default CSS Attributes for this column
        for(Map.Entry<String, String>ent : cssMap.entrySet())
        {
          //If the conditional styling doesn't contain a CSS style property for this one
          //then simply add the original
          String key = ent.getKey();
          if(colMap.containsKey(key) == false)
          {
            colMap.put(key, ent.getValue());
          }
        }
        colCssMap = colMap;
      }
    }
    return colCssMap;
  }

  /**
   * Must be called while a start element is open. With column CSS, the merged map is turned into a
   * style string by the table-level formatting. Without it, ccf supplies the style directly, and a
   * null result writes no attribute.
   */
  void renderConditionalProperties(XPTConditionalFormatting ccf, Map<String, String> cssMap, int rowIndex) throws XMLStreamException
  {
    if(cssMap != null)
    {
      Map<String, String> colCssMap = mergeConditionalProperties(ccf, cssMap, rowIndex);
      String styleVal = mConditionalFormatting.getStyleValue(colCssMap);
      if(styleVal != null)
      {
        mXmlStreamWriter.writeAttribute("style", styleVal);
      }
    }
    else if(ccf != null)
    {
      String styleVal = ccf.getConditionalStyleValue(rowIndex, mIDataFieldViewMap);
      if(styleVal != null)
      {
        mXmlStreamWriter.writeAttribute("style", styleVal);
      }
    }
  }

  /**
   * A NaN from an expression column becomes null so the cell shows empty. Numbers in an
   * accumulated column are added to its slot, e.g. values 5 then 3 return totals 5.0 then 8.0. A
   * NaN value leaves the total unchanged and shows the current total.
   */
  String getCellValue(int rowIndex, int columnIndex)
  {
    IFieldView ifv = mFieldViews.get(columnIndex);
    Object val = null;
    if(ifv instanceof ExpressionFieldView)
    {
      val = ((ExpressionFieldView)ifv).getValue(rowIndex, true);
      if (val instanceof Double && ((Double) val).isNaN()) {
        val = null;
      }
    }
    else
    {
      val = ifv.getValue(rowIndex);
    }
    // Null values also take this path, since null is not a Number.
    if((val instanceof Number) == false)
    {
      return DMSDataUtil.valueToString(val);
    }

    Double dblVal = mCumulator.get(columnIndex).doubleValue();
    if(dblVal.isNaN() == false && val instanceof Number)
    {
      Double numVal = ((Number)val).doubleValue();
      if(numVal.isNaN() == false)
      {
        dblVal = new Double(numVal + dblVal);
        val = dblVal;
        mCumulator.set(columnIndex, dblVal);
      }
      else
      {
        val = dblVal;
      }
    }
    String v = val == null? "": val.toString();
    // Expression columns keep their own string form; only non-expression Doubles get zero-decimal
    // formatting.
    if(val instanceof Double && ifv.isExpression()==false)
    {
      v = DMSDataUtil.formatDoubleZeroDecimal(v);
    }

    return v;
  }

  /**
   * For levels above 1 the field template index shifts by level-1, e.g. level 3 and column 2 read
   * template 4, while levels 0 and 1 read template j. Formatting is applied only when the
   * total-row field is a functor, and the column's formatter is used when the field has none.
   */
  String getAggregateCellValue(Object val, int level, int j)
  {
    int offset = level > 1? level-1: 0;
    FieldTemplate ft = mXptTable.getFieldTemplate(offset+j);
    DataFormatter df = ft.getDataFormatter();
    String strVal = val == null? "": val.toString();
    FieldTemplate fldTmp = mXptTable.getTotalRowField(level, j);
    if(val instanceof Double)
    {
      strVal = DMSDataUtil.formatDoubleZeroDecimal(strVal);
    }
    if(fldTmp.isFunctor())
    {
      if(fldTmp instanceof XPTAggregateField)
      {
        IData.TYPE resType = IData.TYPE.DOUBLE;
        if(resType != null) {
          if(val != null && val instanceof Double)
          {
            if(resType == IData.TYPE.LONG || resType == IData.TYPE.INTEGER)
            {
              Long lValue = ((Double)val).longValue();
              strVal = String.valueOf(lValue);
            }
          }
        }
      }
      DataFormatter cdf = fldTmp.getDataFormatter();
      if(cdf == null) {
        cdf = df;
      }
      if(cdf != null) {
        // A dynamic mask names a data field view that supplies the mask; if no such view exists,
        // the value is left unformatted.
        if(cdf.isDynamicFormatMask())
        {
          String maskVar = cdf.getFormatMask();
          IDataFieldView idfv = mIDataFieldViewMap.get(maskVar);
          if(idfv != null) {
            cdf.setDynamicMaskingView(idfv);
            strVal = cdf.apply(strVal);
          }
        }
        else
        {
          strVal = cdf.apply(strVal);
        }
      }
    }
    
    return strVal;
  }

  /**
   * Points every dynamic-mask formatter at the data field view named by its mask; a name missing
   * from the map sets a null view.
   */
  protected void setDynamicFormatMaskingViews(Map<String, IDataFieldView> idfs)
  {
    List<FieldTemplate> fieldTemplates = mXptTable.getFieldTemplates();
    if (fieldTemplates != null && fieldTemplates.size()>0){
      for (FieldTemplate ft:fieldTemplates){
        DataFormatter formatter = ft.getDataFormatter();
        if (formatter != null && formatter.isDynamicFormatMask()){
          String maskVar = formatter.getFormatMask();
          IDataFieldView idfv = idfs.get(maskVar);
          formatter.setDynamicMaskingView(idfv);
        }
      }
    }
  }

  /**
   * Does the same binding as setDynamicFormatMaskingViews, but looks masks up among expression
   * fields instead of data field views.
   */
  protected void setDynamicFormatMaskViews(Map<String, ExpressionField> idfs)
  {
    
    List<FieldTemplate> fieldTemplates = mXptTable
                                                       .getFieldTemplates();
    if (fieldTemplates != null && fieldTemplates.size()>0){
      for (FieldTemplate ft:fieldTemplates){
        DataFormatter formatter = ft.getDataFormatter();
        if (formatter != null && formatter.isDynamicFormatMask()){
          String maskVar = formatter.getFormatMask();
          ExpressionField idfv = idfs.get(maskVar);
          formatter.setDynamicMaskingView(idfv);
        }
      }
    }
  }

  @Override
  void render(IViewContext viewContext) throws XDODmsException {
  }

  @Override
  void preRender(IViewContext viewContext) throws XDODmsException {
  }

  @Override
  void postRender(IViewContext viewContext) throws XDODmsException {
  }

  @Override
  public IRenderer.OUTPUT_TYPE getOutputType() {
    return IRenderer.OUTPUT_TYPE.FO_TABLE;
  }


  /**
   * For each non-group column that has an expression handler, the group indices are stored on the
   * expression's evaluation context. Bucket, width-bucket and ntile functions bin the expression
   * field over those rows. Other analytic functions bind the field's table grid and compute ranks,
   * and running aggregates are evaluated over the same rows. A FormulaException is printed and the
   * loop goes on to the next column.
   */
  protected void initializeAnalyticFunction(List<Integer> indices)
  {
    for(int j=mNumGroups; j < mTableColumns.size(); j++)
    {
      XPTTableColumn tblColumn = mTableColumns.get(j);
      ExpressionHandler eh = tblColumn.getExpressionHandler();
      if(eh == null)
      {
        continue;          
      }
      Expression expr = eh.getExpression();
      EvaluationContext ec = expr.getEvaluationContext();        
      ec.setGroupIndices(indices);
      if(expr instanceof AnalyticFunctionExpression)
      {
        ExpressionField ef = ((ExpressionHandlerImpl)eh).getExpressionField();  
        try {
          AnalyticFunction function = ((AnalyticFunctionExpression)expr).getFunction();
          Token.TYPE funcType = function.getTokenType();
          if(funcType == Token.TYPE.BUCKET || funcType == Token.TYPE.WIDTH_BUCKET || 
             funcType == Token.TYPE.NTILE
          )
          {
            //apply expression field BINs
            ef.bindAnalyticTableGrid(indices, 0);
          }
          else
          {
            BaseDataGrid.TableGridImpl tgi =  ef.getTableGrid();
            ((AnalyticFunctionExpression)expr).bindDataGrid(tgi, 0);
            function.computeRanks(indices);
          }
        } catch (FormulaException e) {
          e.printStackTrace();
        }
      }
      else if(expr instanceof RunningAggregateExpression)
      {
        AggregateFunction function = ((RunningAggregateExpression)expr).getFunction();
        try {
          function = ((RunningAggregateExpression)expr).getFunction();
          function.evaluateRunningAggregates(indices);
        } catch (FormulaException e) {
          e.printStackTrace();
        }
      }
    }
  }
  
}

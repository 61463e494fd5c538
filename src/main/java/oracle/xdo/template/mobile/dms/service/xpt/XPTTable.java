package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.api.internal.FieldTemplate;
import oracle.xdo.template.mobile.dms.api.internal.ReportTemplate;
import oracle.xdo.template.mobile.dms.api.internal.TableTemplate;
import oracle.xdo.template.mobile.dms.api.internal.Template;
import oracle.xdo.template.mobile.dms.common.BusinessContext;
import oracle.xdo.template.mobile.dms.common.DMSLoggerManager;
import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.BindingInfo;
import oracle.xdo.template.mobile.dms.common.internal.DataAggregator;
import oracle.xdo.template.mobile.dms.common.internal.DataFormatter;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;
import oracle.xdo.template.mobile.dms.common.internal.UrlProperty;
import oracle.xdo.template.mobile.dms.formula.ExpressionHandler;
import oracle.xdo.template.mobile.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is for parsing table element in xpt template.
 *
 * A table in xpt template: <DataTable> <DataTableColumn fieldID="/department"
 * type="column"> <DataTableHeader label="Department ID">
 * <style-properties/> </DataTableHeader> <FormulaBinding
 * formulaName="identity" select="department"/> <FormatProperty
 * formatProperty="text-align" value="end"/> <repeatWith> <binding
 * dataset="qry1" select="department"/> <sortOrder select="main:/department ascending" />
 * <groupingSequence var="deptgroup" sortOrder="ascending"/>
 * </repeatWith> </DataTableColumn> ...
 * </DataTable>
 */
public class XPTTable extends XPTComponent
    implements TableTemplate
{
    protected static Logger sLog =
            DMSLoggerManager.getLogger("oracle.xdo.template.mobile.dms.service.xpt");

    // a list of XPTTableColumn objects. 
    private List<XPTTableColumn> mXPTColumns = null;

    // a map of XPTTableColumn objects. 
    private Map<String, XPTTableColumn> mXPTColumnMap = null;

    // column names. 
    private List<String> mXPTColumnNames;

    // the header labels. 
    private List<String> mHeaderLabels = new ArrayList<String>();

    // the field bindings (XPath expressions). 
    private List<String> mXPTColumnFieldBindings;

    // the data types of the columns. 
    private List<IData.TYPE> mXPTColumnTypes;

    // the group fields, in grouping order. 
    List<String> mAggregateFields = new ArrayList<String>();
  
    // a list of BindingInfo that have sort information. 
    List<BindingInfo> mSortBindings = new ArrayList<BindingInfo>();

    // a list of BindingInfos used by the columns in this table template. 
    List<BindingInfo> mBindings = new ArrayList<BindingInfo>();

    // number of groups in table bindings. 
    private int mNumGroups = 0;

    // number of columns. 
    private int mTotalColumnCount = 0;

    // request column index
    private int mRequestColumnIndex = -1;

    // the sort order on the request column. 
    String mSortDirection = null;
    
    // Summary information indicating the data it contains for matching the web component table summary.
    String mSummaryForAccessibility = "";


    /**
     * Creates an instance with an XPT table element. It also initializes its
     * member variables based on the incoming XPT table element.
     *  
     * @param xptTableElement  XPT table element.
     * @param businessContext a BusinessContext for this table.
     * @param requestColumnIndex  index of the request column, or a negative value.
     * @param sortDirection  sort direction for the request column.
     */
    public XPTTable(XMLElement xptTableElement,
                    BusinessContext             businessContext,
                    int requestColumnIndex,
                    String              sortDirection)
    {
        // The superclass constructor runs first so that mXptElement, mBusinessContext and
        // mContextPath are set before init() reads them.
        super(xptTableElement, businessContext);
        mRequestColumnIndex = requestColumnIndex;
        // The sort direction is kept only when an index is given, so a negative index always
        // leaves mSortDirection null.
        if (mRequestColumnIndex >= 0)
          mSortDirection      = sortDirection;
        init();
    }

    public boolean hasRequestColumn()
    {
      // The index must be set and fall inside the parsed column count; mTotalColumnCount stays 0
      // for a table without columns, so this is then false.
      return (mRequestColumnIndex >= 0 && mRequestColumnIndex < mTotalColumnCount);
    }

    /**
     * Creates an instance for the ReportTemplate.
     *  
     * @param xptTableElement  XPT table element.
     * @param report  the report template.
     */
    public XPTTable(XMLElement   xptTableElement,
                    ReportTemplate report)
    {
        super(xptTableElement, report);
        init();
    }

    /*************** Start - Abstract class method implementations ************/

    /**
     * {@inheritDoc}
     */
    public String getRequestColumnSortDirection()
    {
      return mSortDirection;
    }

    /**
     * {@inheritDoc}
     */
    public int getRequestColumnIndex()
    {
      return mRequestColumnIndex;
    }

    /**
     * {@inheritDoc}
     */
    public int getNumberOfGroups()
    {
        return mNumGroups;
    }

    /*************** Finish - Abstract class method implementations ************/


    /**
     * Initializes the XPTTable. This method is called from the constructors.
     */
    private void init()
    {
        // Column parsing happens inside init(), so mTotalColumnCount is still 0 while it runs and
        // hasRequestColumn() stays false until the column loop has set it.
        mTemplateType = Template.TYPE.TABLE;

        List<XMLElement> colList =
            DMSXmlUtil.getChildrenByTagName("DataTableColumn", mXptElement);

        if (colList != null && colList.size() > 0)
        {
            int colCnt = colList.size();
            mXPTColumns = new ArrayList<XPTTableColumn>();
            mXPTColumnTypes = new ArrayList<IData.TYPE>();
            mXPTColumnNames     = new ArrayList<String>();
            mXPTColumnMap = new HashMap<String, XPTTableColumn>();
            mXPTColumnFieldBindings = new ArrayList<String>(colCnt);
            // This must be set before the loop, because hasRequestColumn() in the non-group branch
            // compares against it.
            mTotalColumnCount = colCnt;

            // Parse the columns in this table. 
            for (int j = 0; j < colCnt; ++j)
            {
                XMLElement col = colList.get(j);
                // Columns are built with the context path known before parsing; the path
                // recalculated below is applied only after every column exists.
                XPTTableColumn tcol =
                    new XPTTableColumn(col, mBusinessContext, mContextPath);

                // Non-terminal column expressions are evaluated over multiple values.
                ExpressionHandler eh = tcol.getFormulaBinding().getExpressionHandler();
                // A non-terminal expression evaluates over multiple values, so it is switched to
                // multivalued mode before the column is used.
                if (eh != null && !eh.isTerminalExpression())
                  eh.setMultivalued(true);
              
                boolean bHasUrl = tcol.hasUrlProperty();
                if ( bHasUrl )
                {
                    UrlProperty colUrlProp = tcol.getUrlProperty();
                    addUrlProperty(colUrlProp);
                    
                    // If a URL exists on this column and that URL expression 
                    // contains bindings, add the bindings to the 
                    // used field list.
                    Set<String> usedFields = colUrlProp.getBindingFields();
                    // URL binding fields count as used fields only when the URL bindings are
                    // valid; the URL property itself is added either way.
                    if (colUrlProp.isBindingsValid())
                    {
                      addUsedFieldSet(usedFields);
                    }
                }
              
                addFieldTemplate(tcol);
              
                // The group level is determined by the number of "repeatWith" elements.  
                NodeList repeats =
                    col.getChildrenByTagName("repeatWith");

                BindingInfo bnd = tcol.getBindingInfo();

                // Check if this column is a group column or not. 
                if (repeats != null && repeats.getLength() > 0)
                {
                    // Each column that has a repeatWith child adds one group level, so with two
                    // grouped columns the levels run from 0 to 2.
                    ++mNumGroups;

                    // Add the aggregation field to the list of aggregation fields.  
                    // The order in which the aggregation fields inserted into  
                    // mAggregateFields is very important. 
                    XMLElement repeatWith = (XMLElement)repeats.item(0);
                    NodeList li =
                        repeatWith.getChildrenByTagName("binding");
                    if (li != null && li.getLength() > 0)
                    {
                        // Only the first binding under repeatWith is used.
                        String groupField =
                            ((XMLElement)li.item(0)).getAttribute("select");
                        // mAggregateFields follows column order, and that order is the grouping
                        // order, so reordering columns changes the grouping.
                        mAggregateFields.add(groupField);
                    }

                    // Collect the total rows for this group column. 
                    populateSummaryExpressionValuesAtLevel(j + 1, repeatWith); 

                    tcol.setGrouping(true);
                    
                    // lines <DataTable> 
                    //       <DataTableColumn ...> 
                    //           <repeatWith>
                    //             <binding dataset="QRY2" select="employee_id"/>
                    //             <groupingSequence var="xptgroup_global:deprefs1_QRY2_employee_id" sortOrder="ascending"/>
                    //             <sortOrder select="main:score descending"/> 

                    IData.SORT_ORDER so = bnd.getSortOrder();
                    // A sort order already present on the binding wins; the repeatWith attributes
                    // are read only when it is absent.
                    if (so == null)
                    {
                        // If the repeatWith element has a sortOrder attribute, record it 
                        // in binding info.
                        String sortOrder = repeatWith.getAttribute("sortOrder");
                        
                        // The sort priority is only read for an ascending or descending sort order. 
                        String sp = "0";
                        if ("ascending".equals(sortOrder) || 
                            "descending".equals(sortOrder))
                        {
                            sp = repeatWith.getAttribute("sortPriority");
                        }

                        // A missing or empty sortPriority counts as 0; any other non-numeric value
                        // makes Integer.valueOf throw NumberFormatException.
                        int sortPri = 
                            Integer.valueOf((sp != null && sp.length() > 0) ? sp : "0").intValue();

                        // The requested direction can replace the template's sort order for a
                        // grouped column, even though no sort was declared on it.
                        sortOrder = updateRequestColumnSort(j, colCnt, sortOrder);
                      
                        bnd.setSortInfo(sortOrder, sortPri);
                    }

                    // A grouped column joins the sort bindings only when it ends up with a sort
                    // after the request override.
                    if (bnd.hasSort())
                        mSortBindings.add(bnd);
                }
                else
                {
                    // The lower-cased name is compared with the request direction, so an unchanged
                    // order is not written again.
                    String sortOrder = bnd.hasSort() ? bnd.getSortOrder().toString().toLowerCase() : null;

                    String updatedSortOrder = sortOrder;
                    if (hasRequestColumn())
                    {
                        updatedSortOrder = updateRequestColumnSort(j, colCnt, sortOrder);
                        // A changed sort gets priority -1. In this branch, while a request column
                        // exists, no non-group column is added to mSortBindings.
                        if (updatedSortOrder != null && !updatedSortOrder.equals(sortOrder))
                          bnd.setSortInfo(updatedSortOrder, -1);
                    }
                    else
                    {
                        // lines <DataTable> 
                        //       <DataTableColumn ...> 
                        //           <repeatWith>
                        //              <sortOrder select="main:employee_id" />
                        if (bnd.hasSort())
                            mSortBindings.add(bnd);
                    }
                }
              
                // a collection of BindingInfo. 
                mBindings.add(bnd);

                // Retrieve the header label. 
                Element header = DMSXmlUtil.getFirstChildByTagName("DataTableHeader", col);

                XPTTableColumnHeader xptHeader =
                    new XPTTableColumnHeader((XMLElement)header, mBusinessContext);
                mHeaderLabels.add(xptHeader.getLabel());

                tcol.setColumnHeader(xptHeader);
                mXPTColumns.add(tcol);
                  
                // Only columns with a field binding record their select expression.
                XPTFormulaBinding fb = tcol.getFormulaBinding();
                // mXPTColumnFieldBindings only holds field-binding columns, so its indexes need
                // not match column indexes.
                if (fb.isFieldBinding())
                    mXPTColumnFieldBindings.add(fb.getBindingSelect());
              
                // Obtain the list of xpath expressions used by the field.
                Set<String> usedFields = tcol.getUsedDataFields();
                addUsedFieldSet(usedFields);
                mXPTColumnNames.add(tcol.getFieldName());
                mXPTColumnTypes.add(tcol.getType());
                // Columns with the same field ID share one map entry, and the later column
                // replaces the earlier one.
                mXPTColumnMap.put(tcol.getFieldID(), tcol);
            }

            // Remove redundancies from the used field set. 
            updateUsedFieldSet();
        }

        // This is called even for a table with no columns, with mNumGroups of 0, so the
        // grand-total level is still filled.
        populateSummaryExpressionValues(mNumGroups, mXptElement);

        List<String>    usedFields = new ArrayList<String>();
        if (mXPTColumns != null && mXPTColumns.size() > 0)
        {
            int sz = mXPTColumns.size();            
            mFieldIDs = new ArrayList<String>(sz);
            
            // If the field ID refers to an absolute path 
            // (namely, a field that does not belong to repeating structures),
            // add that field directly to the list of used fields.
            // We do not bother adding the context path for that field. 
            for (int i = 0; i < sz; ++i)
            {
                String fldID = mXPTColumns.get(i).getFieldID();

                // An absolute field ID adds itself and not its data fields, which makes it count
                // as one path in calculateContextPath.
                if (fldID.startsWith("/"))
                {
                    // The select expression is absolute and needs no context.
                    usedFields.add(fldID);
                }
                else
                {
                    // A relative field adds the data fields it uses. 
                    Set<String> flds = mXPTColumns.get(i).getUsedDataFields();
                    usedFields.addAll(flds);
                }
                
                // Add field
                mFieldIDs.add(fldID);
              
                // If this column has a positional formula, 
                // mark its total row expressions as positional aggregations.  
                if (mXPTColumns.get(i).isPositional())
                {
                  // Level j holds j fewer expressions than there are columns, so column i maps to
                  // index i-j at level j; for example, column 3 at level 1 is index 2.
                  for (int j = 0; j <= mNumGroups; j++)
                  {
                      List<IValueExpression> li = mSummaryValueExpressionsMap.get(j);
                      if (li != null && li.size() > 0)
                      {
                          IValueExpression expr = li.get(i-j);
                          if (expr instanceof XPTUnaryExpression)
                              ((XPTUnaryExpression)expr).setPositionalAggregation();
                      }
                  }
                }
            }

            // Determine the context path from the used fields. 
            mContextPath = calculateContextPath(usedFields); 

            // Create a DataAggregator for each of the levels encountered 
            // in the total rows. 
            for (int g = 0; g <= mNumGroups; ++g)
            {
                List<IValueExpression> li = mSummaryValueExpressionsMap.get(g);
                if (li != null && li.size() > 0)
                {
                    DataAggregator aggr = new DataAggregator(li);
                    mAggregatorMap.put(g, aggr);
                }
            }
        }
        else
            sLog.severe("This table contains no columns!");

        // Retrieves the "summary" attribute 
        String summary = this.getAttributes().get("summary");
        if ( summary != null )
        {
            mSummaryForAccessibility = summary;
        }
    }

    /**
     * Discovers the block expression for the columns in the 
     * table. This involves a series of heuristics that allow discovery of
     * the contextual node of the current table.
     */
    private String calculateContextPath(List<String> fieldPaths)
    {
        // An empty list skips this branch, and the method then falls through to return null.
        if (fieldPaths.size() == 1)
        {
            return DMSXmlUtil.parent(fieldPaths.get(0));
        }
        
        Map<Integer, Integer> cpm = new HashMap<Integer, Integer>();
        String ctxPath = null;
        int stepCnt = 0;
        int cnt = fieldPaths.size();
        for (int j = 0; j < cnt; ++j)
        {
            String fld = fieldPaths.get(j);
            // Count the different steps in the path
            String[] pieces = fld.split("/");

            // Count how many fields have each path length.
            Integer n = cpm.get(pieces.length);
            if (n == null)
                cpm.put(pieces.length, 1);
            else
                cpm.put(pieces.length, n+1);

            // Remember the longest field.
            if (pieces.length > stepCnt)
            {
                stepCnt = pieces.length;
                ctxPath = fld;
            }
        }

        double res = 0;
        int len = 0;
        for (Map.Entry<Integer, Integer> ent : cpm.entrySet())
        {
            int pieces = ent.getKey();
            int freq = ent.getValue();
            // The exponent is never negative. For example, length 7 gives 1.5^2 = 2.25, and 3 such
            // fields score 3*3*2.25 = 20.25.
            int exp = (pieces-5)>0? pieces-5 : 0;
            double v0 = Math.pow(1.5, exp); 
            // Weigh each path length by its frequency, favouring longer paths.
            double v = freq*(pieces-4)*v0;
            // Lengths of 4 or less score 0 or less and never win, and ties keep whichever length
            // the HashMap yields first.
            if (v > res)
            {
                res = v;
                len = pieces;
            }
        }
                                            
        // Use default path length of '4' if no real conclusion can be reached 
        len = len==0?4:len;

        // Pick the first field with the chosen path length.
        for (int j = 0; j < cnt; ++j)
        {
            String fld = fieldPaths.get(j);
            // Count the different steps in the path
            String[] pieces = fld.split("/");

            if (pieces.length == len)
            {
                ctxPath = fld;
                break;
            }
        }
                                     
        if (ctxPath != null)
            ctxPath = DMSXmlUtil.parent(ctxPath);
        return ctxPath;
    }

    
    /**
     * If the request column and sort direction is set on the template,
     * update the given sort order using the provided parameters if the parameters
     * refer to the current column's information.
     * 
     * @param colIndex
     * @param colCnt
     * @param sortOrder
     */
    private String updateRequestColumnSort(int colIndex, int colCnt, String sortOrder)
    {
      // Only the requested column is changed, and only when its index is in range.
      if (colIndex == mRequestColumnIndex && mRequestColumnIndex >= 0 && mRequestColumnIndex < colCnt)
      {
        // Only "ascending" or "descending" replace the order; any other direction leaves the given
        // order unchanged, including null.
        if (mSortDirection != null && ("descending".equals(mSortDirection) || "ascending".equals(mSortDirection)))
        {
          sortOrder = mSortDirection;
        }
      }
      return sortOrder;
    }
  

    /**
     * Returns the list of column names.
     * 
     * @return  column name list.
     */
    public List<String> getColumnNames()
    {
        return mXPTColumnNames;
    }

    public String getColumnName(int columnIndex)
    {
        // This throws when the table has no columns, because the list is then null.
        return mXPTColumnNames.get(columnIndex);
    }

    /**
     * Returns the data types of the columns.
     * 
     * @return column types.
     */
    public List<IData.TYPE> getColumnTypes()
    {
        return mXPTColumnTypes;
    }

    /**
     * {@inheritDoc}
     */
    public IData.TYPE getColumnType(int columnIndex)
    {
        return mXPTColumnTypes.get(columnIndex);
    }

    /**
     * Returns a list of {@link XPTTableColumn} objects. The caller should not
     * change the list content. 
     * 
     * @return list of XPTTableColumn objects.
     */
    public List<XPTTableColumn> getColumns()
    {
      return mXPTColumns;
    }

    /**
     * {@inheritDoc}
     */
    public DataFormatter getDataFormatter(int columnIndex)
    {
      XPTTableColumn tcol = mXPTColumns.get(columnIndex);
      return (tcol != null) ? tcol.getDataFormatter() : null;
    }

    /**
     * {@inheritDoc}
     */
    public DataFormatter getDataFormatter(String fieldID)
    {
      XPTTableColumn tcol = mXPTColumnMap.get(fieldID);
      return (tcol != null) ? tcol.getDataFormatter() : null;
    }

    /**
     * {@inheritDoc}
     */
    public int getColumnCount()
    {
      return (mXPTColumns == null) ? 0 : mXPTColumns.size();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasGroupings()
    {
      // Only the first column is checked; this works because grouped columns are expected to come
      // first, and an empty-but-non-null list would throw here.
      return (mXPTColumns == null) ? false : mXPTColumns.get(0).hasGrouping();
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasColumnFunctor(int columnIndex)
    {
      if (mXPTColumns == null)
        return false;

      XPTTableColumn col = mXPTColumns.get(columnIndex);
      return col.isFunctor();
    }

    /**
     * {@inheritDoc}
     */
    public DataAggregator getDataAggregatorAt(int level)
    {
      // A null aggregator map is filled lazily from the superclass.
      if (mAggregatorMap == null)
        mAggregatorMap = getDataAggregatorMap();

      return mAggregatorMap.get(level);
    }



    /**
     * {@inheritDoc}
     */
    public List<String> getAggregateFieldIDs()
    {
        return mAggregateFields;
    }

    public String getTemplateID()
    {
      return mID;
    }

    /**
     * {@inheritDoc}
     */
    public List<String> getFieldBindings()
    {
        return mXPTColumnFieldBindings;
    }

  
    /**
     * Returns the BindingInfo objects that have sort information.
     * 
     * @return list of sort bindings.
     */
    public List<BindingInfo> getSortBindings()
    {
        return mSortBindings;
    }
  
  
    public FieldTemplate getFieldTemplate(int columnIndex)
    {
        return mFieldTemplates.get(columnIndex);
    }
    /**
     * {@inheritDoc}
     */
    public FieldTemplate getTotalRowField(int groupLevel, int columnIndex)
    {
        FieldTemplate tmp = null;
        
        if (mTotalRowMap != null)
        {
            XPTTotalRow row = mTotalRowMap.get(groupLevel);

            if (row != null)
            {
                tmp = row.getAggregateField(columnIndex);
            }
        }

        return tmp;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasSubtotalRowAt(int groupLevel)
    {
        // Levels outside 0 to mNumGroups always give false.
        if (mTotalRowMap != null && groupLevel <= mNumGroups && groupLevel >= 0)
        {
            return mTotalRowMap.get(groupLevel) != null;
        }
        
        return false;
    }


    /**
     * {@inheritDoc}
     */
    public List<BindingInfo> getBindingInfoList()
    {
        return mBindings;
    }

    /**
     * Returns the BindingInfo for the given column in this table. 
     * 
     * @param columnIndex  a column index.
     * @return the BindingInfo object for the column.
     */
    public BindingInfo getBindingInfo(int columnIndex)
    {
        return mBindings.get(columnIndex);
    }

    /**
     * {@inheritDoc}
     */
    public boolean forColumnLOVs()
    {
      // This uses the same test as hasRequestColumn().
      return (mRequestColumnIndex >= 0 && mRequestColumnIndex < mTotalColumnCount);
    }

    /**
     * {@inheritDoc}
     */
    public List<Map<String,String>> getTableColumnHeaderFoProperties()
    {
      List<Map<String,String>> propList = null;
      if (mXPTColumns != null && mXPTColumns.size() > 0)
      {
        int colCnt = mXPTColumns.size();
        propList = new ArrayList<Map<String,String>>(colCnt);

        for (int j = 0; j < colCnt; ++j)
        {
            XPTTableColumnHeader th = 
                mXPTColumns.get(j).getColumnHeader();

            Map<String,String> props = th.getFoProperties();
            propList.add(props);
        }
      }

      return propList;
    }

    /**
     * {@inheritDoc}
     */
    public List<Map<String,String>> getTableColumnFoProperties()
    {
        List<Map<String,String>> propList = null;

        if (mXPTColumns != null && mXPTColumns.size() > 0)
        {
            int colCnt = mXPTColumns.size();
            propList = new ArrayList<Map<String,String>>(colCnt);

            for (int j = 0; j < colCnt; ++j)
            {
                XPTTableColumn tc = mXPTColumns.get(j);
                Map<String,String> props = tc.getFoProperties();
                propList.add(props);
            }
        }

        return propList;
    }


    /**
     * {@inheritDoc}
     */
    public List<String> getTableHeaderLabels()
    {
        return mHeaderLabels;
    }

    /**
     * {@inheritDoc}
     */
    public String getSummaryForAccessibility()
    {
        return mSummaryForAccessibility;
    }


   public List<FieldTemplate> getTotalRowCellFieldTamplates()
    {
        List<FieldTemplate> fldTmps = new ArrayList<FieldTemplate>();
        // Templates from every level are concatenated in the map's own iteration order.
        for (Map.Entry<Integer, List<FieldTemplate>> ent: mExpressionFieldTemplateMap.entrySet())
        {
            List<FieldTemplate> fts = ent.getValue();
            if (fts != null)
                fldTmps.addAll(fts);
        }

        return fldTmps;
    }
}

package oracle.xdo.template.online.dms.service.xpt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import oracle.xdo.template.online.dms.api.internal.FieldTemplate;
import oracle.xdo.template.online.dms.api.internal.ReportTemplate;
import oracle.xdo.template.online.dms.api.internal.TableTemplate;
import oracle.xdo.template.online.dms.api.internal.Template;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.BindingInfo;
import oracle.xdo.template.online.dms.common.internal.DataAggregator;
import oracle.xdo.template.online.dms.common.internal.DataFormatter;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;
import oracle.xdo.template.online.dms.common.internal.UrlProperty;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Table template built from a DataTableColumn list; per-column lists (names, types, bindings,
 * header labels) share column order, so index i refers to the same column in each.
 */
public class XPTTable extends XPTComponent implements TableTemplate
    {
  protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.service.xpt");
  
  private List<XPTTableColumn> mXPTColumns = null;
  private Map<String,XPTTableColumn> mXPTColumnMap = null;
  private List<String> mXPTColumnNames;
  private List<String> mHeaderLabels = new ArrayList<String>();
  private List<String> mXPTColumnFieldBindings;
  private List<IData.TYPE> mXPTColumnTypes;
  List<String> mAggregateFields = new ArrayList<String>();
  List<BindingInfo> mSortBindings = new ArrayList<BindingInfo>();
  List<BindingInfo> mBindings = new ArrayList<BindingInfo>();
  private int mNumGroups = 0;
  private int mTotalColumnCount = 0;
  /**
   * Stays -1 unless the LOV constructor is used; only values in [0, column count) enable
   * request-column sorting.
   */
  private int mRequestColumnIndex = -1;  // in case this table is  an LOV, the index of the column that the LOV is for
  String mSortDirection = null;
  String mSummaryForAccessibility = ""; //accessibility note



    public XPTTable(XMLElement xptTableElement, BusinessContext businessContext, int requestColumnIndex, String sortDirection)
        {
      super(xptTableElement, businessContext);
      mRequestColumnIndex =  requestColumnIndex;
      // A sort direction is kept only when a request column index was given, so a plain table
      // never overrides template sort orders.
      if (mRequestColumnIndex >= 0)
          mSortDirection = sortDirection;
      init();
        }

    public boolean hasRequestColumn()
    {
      return mRequestColumnIndex >= 0 && mRequestColumnIndex < mTotalColumnCount;
    }


    
    public XPTTable(XMLElement xptTableElement, ReportTemplate report)
    {
      super(xptTableElement, report);
      init();
    }

    /**
     * @return the requestColumnSortDirection
     */
    @Override
    public String getRequestColumnSortDirection()
    {
      return mSortDirection;
    }

    @Override
    public int getRequestColumnIndex()
    {
      return mRequestColumnIndex;
    }


    /**
     * <p>Returns the number of grouping levels in the table.</p>
     * 
     * @return the number of columns that repeat with a grouping.
     */
    @Override
    public int getNumberOfGroups()
    {
      return mNumGroups;
    }

    
    /**
     * Reads columns, groupings, sorts and summaries from the template element, then derives field
     * IDs, the context path and one aggregator per grouping level.
     */
    private void init()
    {
      mTemplateType = Template.TYPE.TABLE;        
      List<XMLElement> colList = DMSXmlUtil.getChildrenByTagName("DataTableColumn", mXptElement);
      if (colList != null && colList.size() > 0)
      {
        
        int colCnt = colList.size();
        mXPTColumns = new ArrayList<XPTTableColumn>();
        mXPTColumnTypes = new ArrayList<IData.TYPE>();
        mXPTColumnNames = new ArrayList<String>();
        mXPTColumnMap = new HashMap<String,XPTTableColumn>();
        mXPTColumnFieldBindings = new ArrayList<String>(colCnt);
        mTotalColumnCount = colCnt;

for (int j=0; j<colCnt; j++)
        {
          XMLElement col = colList.get(j);
          // Columns are built with the context path as it stands before this loop; it is
          // recalculated only after all columns are read.
          XPTTableColumn tcol = new XPTTableColumn(col, mBusinessContext, mContextPath);
          ExpressionHandler eh = tcol.getFormulaBinding().getExpressionHandler();
          //a non-terminal column expression yields multiple values
          if (eh !=  null && !eh.isTerminalExpression()) 
            eh.setMultivalued(true);
            
          boolean bHasUrl = tcol.hasUrlProperty();
          if (bHasUrl)
          {
            UrlProperty colUrlProp = tcol.getUrlProperty();
            addUrlProperty(colUrlProp);
            Set<String> usedFields = colUrlProp.getBindingFields();
            if (colUrlProp.isBindingsValid())
            	addUsedFieldSet(usedFields);
          }

          addFieldTemplate(tcol);
          NodeList repeats = col.getChildrenByTagName("repeatWith");
          BindingInfo bnd = tcol.getBindingInfo();
          
          if (repeats != null && repeats.getLength() > 0)
          {
            // Each column carrying a repeatWith adds one grouping level; with two such columns the
            // summaries use levels 0 through 2.
            mNumGroups++;
            XMLElement repeatWith = (XMLElement)repeats.item(0);
            NodeList li = repeatWith.getChildrenByTagName("binding");
            if (li != null && li.getLength() > 0)
            {
              String groupField = ((XMLElement)li.item(0)).getAttribute("select");
              mAggregateFields.add(groupField);
            }
            
            //set up summaries for this grouping level from the repeatWith element
              populateSummaryExpressionValuesAtLevel(j+1,repeatWith);
            
              tcol.setGrouping(true);
            //handle sorting
            IData.SORT_ORDER so = bnd.getSortOrder();
            if (so ==  null) //binding has no sort order, use the one on repeatWith
            {
              String sortOrder = repeatWith.getAttribute("sortOrder");
              // Priority is read only for an explicit ascending or descending order; otherwise it
              // stays "0". A non-numeric sortPriority makes Integer.valueOf throw.
              String sp = "0";
              int sortPri = 0;
              if ("ascending".equals(sortOrder) || "descending".equals(sortOrder))
              {
                sp = repeatWith.getAttribute("sortPriority");
              }
              sortPri = Integer.valueOf((sp !=  null && sp.length() > 0) ? sp : "0");
              sortOrder = updateRequestColumnSort(j, colCnt, sortOrder);
              bnd.setSortInfo(sortOrder, sortPri);
            }
            // Only grouping columns with a sort are collected here; non-grouping columns are added
            // further down only when no request column is set.
            if (bnd.hasSort())
              mSortBindings.add(bnd);
          }
          else
          {
            String sortOrder = bnd.hasSort() ? bnd.getSortOrder().toString().toLowerCase() : null;
            String updatedSortOrder =  sortOrder;
            // With a request column, non-grouping sorts are never added to mSortBindings; a
            // changed order is stored with priority -1.
            if (hasRequestColumn()) 
            {
              updatedSortOrder = updateRequestColumnSort(j, colCnt, sortOrder);
              
              if (updatedSortOrder !=  null && !updatedSortOrder.equals(sortOrder))
                bnd.setSortInfo(updatedSortOrder, -1);
            }
            else if (bnd.hasSort())
              mSortBindings.add(bnd);
          }
          mBindings.add(bnd);

          //column header processing
          Element header = DMSXmlUtil.getFirstChildByTagName("DataTableHeader", col);      
          XPTTableColumnHeader xptHeader = new XPTTableColumnHeader((XMLElement)header, mBusinessContext);
          mHeaderLabels.add(xptHeader.getLabel());
          tcol.setColumnHeader(xptHeader);

          mXPTColumns.add(tcol);
          XPTFormulaBinding fb = tcol.getFormulaBinding();
          if (fb.isFieldBinding())
          {
            mXPTColumnFieldBindings.add(fb.getBindingSelect());
          }
          Set<String> usedFields = tcol.getUsedDataFields();
          addUsedFieldSet(usedFields);
          mXPTColumnNames.add(tcol.getFieldName());
          mXPTColumnTypes.add(tcol.getType());
          mXPTColumnMap.put(tcol.getFieldID(),  tcol);
        } //end column loop
        // Runs once after every column has added its used fields.
        updateUsedFieldSet();
      } //end if

      // The base-level summaries come from the table element itself and are stored at level
      // mNumGroups, one past the deepest grouping column.
      populateSummaryExpressionValues(mNumGroups, mXptElement); //populate for level at base grouping

      List<String> usedFields = new ArrayList<String>();
      if (mXPTColumns !=  null && mXPTColumns.size() > 0)
      {
        int sz = mXPTColumns.size();
        mFieldIDs = new ArrayList<String>(sz);
        for (int i=0; i<sz; i++)
        {
          String fldID = mXPTColumns.get(i).getFieldID();//straight fld name or func name
          // Field IDs starting with "/" are data paths used as is; any other ID is a function
          // whose own data fields are collected instead.
          if (!fldID.startsWith("/"))
          {
            //get data fields used in the functor column
            Set<String> flds = mXPTColumns.get(i).getUsedDataFields();
            usedFields.addAll(flds);
          }
          else
            usedFields.add(fldID);
          mFieldIDs.add(fldID);
          if (mXPTColumns.get(i).isPositional()) //positional columns aggregate by position
          {
            for (int j=0; j<=mNumGroups; j++)
            {
              List<IValueExpression> li = mSummaryValueExpressionsMap.get(j);
              if (li !=  null && li.size() > 0)
              {
                // Index i-j assumes the level-j summary list has one entry fewer per level than
                // there are columns; a positional column at index below j would give a negative
                // index.
                IValueExpression expr=li.get(i-j);
                if (expr instanceof XPTUnaryExpression)
                  ((XPTUnaryExpression)expr).setPositionalAggregation();
              }
            }
          }
        }
        mContextPath = calculateContextPath(usedFields);
        
        // Levels with no summary expressions get no aggregator, so getDataAggregatorAt returns
        // null for them.
        for (int g=0; g<=mNumGroups; g++)
        {
          List<IValueExpression> li = mSummaryValueExpressionsMap.get(g);
          if (li !=  null && li.size() > 0)
          {
          DataAggregator aggr = new DataAggregator(li);
          mAggregatorMap.put(g, aggr);
          }
        }
      }
      else
        sLog.severe("This table contains no columns!");
      
      //for table itself
      String summary = getAttributes().get("summary");
      if (summary != null)
        mSummaryForAccessibility = summary;
    } //end init
    
    
  /**
   * Select common context for the table. The path depth with the highest
   * weighted frequency is chosen, and the parent of the first field path
   * of that depth is used as the context.
   * @param fieldPaths the paths of the data fields used by the table
   * @return the context path, or null if none was found
   */
  private String calculateContextPath(List<String> fieldPaths) 
  {
    String ctxPath = null;
    int stepCnt = 0;
    
    if (fieldPaths.size() == 1)
    {
        // A single path skips the scoring and uses its parent directly.
        return DMSXmlUtil.parent(fieldPaths.get(0));
    }
    
  // get the distinct path lengths and their frequency
  
    Map<Integer,Integer> cpm = new HashMap<Integer,Integer>();
    int cnt = fieldPaths.size();
    for (int j=0; j<cnt; j++)
    {
      String fld = fieldPaths.get(j);
      // Depth counts split pieces, so a leading "/" adds one empty piece; "/a/b/c" gives 4.
      String [] pieces = fld.split("/");
      Integer n = cpm.get(pieces.length); //depth of this field path
      if (n ==  null)
        cpm.put(pieces.length, 1);
      else
        cpm.put(pieces.length, n+1);
      
      if (pieces.length > stepCnt)
      {
        stepCnt = pieces.length;
        // Keeps the deepest path as a fallback when no path has the chosen depth.
        ctxPath=fld;
      }
    }
    
  //weigh each depth by its frequency, favouring deeper paths
    double res=0;
    int len = 0;
    for (Map.Entry<Integer,Integer> ent: cpm.entrySet())
    {
      int pieces = ent.getKey();
      int freq = ent.getValue();
      int exp = (pieces-5) > 0 ? pieces-5 : 0;
      double v0 = Math.pow(1.5, exp);
      double v = freq * (pieces-4) * v0;
      if (v > res)
      {
        res = v;
        len = pieces;
      }
    }
    //in case there's no maxima, set to 4
    if (len ==  0)
      len = 4;
    for (int j=0; j<cnt; j++)
    {
      String fld = fieldPaths.get(j);
      String [] pieces = fld.split("/");
      if (pieces.length ==  len)
      {
        ctxPath = fld;
        break;
      }
    }
    if (ctxPath !=  null)
      ctxPath = DMSXmlUtil.parent(ctxPath);
    return ctxPath;
  }


  /**
   * Returns the current sort order for the provided column if possible. If 
   * the colIndex parameter matches the requestColumnIndex member and
   * the mSortDirection member is not null and is either descending or
   * ascending, then it will be used. Otherwise the provided
   * sortOrder will be returned.
   */
  private String updateRequestColumnSort(int colIndex, int colCnt, 
    String sortOrder)
  {
    if (colIndex == mRequestColumnIndex && mRequestColumnIndex >= 0 &&
         mRequestColumnIndex < colCnt && mSortDirection !=  null &&
          ("descending".equals(mSortDirection)
           || 
           "ascending".equals(mSortDirection)))
    {
      sortOrder = mSortDirection; //user selected to sort
    }
    return sortOrder;
  }
  
  public List<String> getColumnNames(){
    return mXPTColumnNames;
  }
  
  @Override
  public String getColumnName(int columnIndex)
  {
    return mXPTColumnNames.get(columnIndex);
  }


  @Override
  public List<IData.TYPE> getColumnTypes(){return mXPTColumnTypes;}
  
  @Override
  public IData.TYPE getColumnType(int columnIndex)
  {
    return mXPTColumnTypes.get(columnIndex);
  }

  public List<XPTTableColumn> getColumns(){return mXPTColumns;}
  
  @Override
    public DataFormatter getDataFormatter(int columnIndex)
    {
      XPTTableColumn tcol = mXPTColumns.get(columnIndex);
      return (tcol != null) ? tcol.getDataFormatter() : null;
    }


  @Override
    public DataFormatter getDataFormatter(String fieldID)
    {
      XPTTableColumn tcol = mXPTColumnMap.get(fieldID);
      return (tcol != null) ? tcol.getDataFormatter() : null;
    }

  @Override
  public int getColumnCount(){return mXPTColumns ==  null ? 0 : mXPTColumns.size();}
  
  /**
   * Returns true if the first column of this table is a grouping column.
   * @return true if the first column is a grouping column, false otherwise.
   */
  @Override
  public boolean hasGroupings()
  {
    // Only the first column is checked; an empty but non-null column list would throw here.
    return mXPTColumns == null ? false : mXPTColumns.get(0).hasGrouping();
  }
  
  
  

  @Override
  public boolean hasColumnFunctor(int columnIndex)
    {
      if (mXPTColumns == null)
        return false;
      XPTTableColumn col = mXPTColumns.get(columnIndex);
      return col.isFunctor();
    }

  
  @Override
  public DataAggregator getDataAggregatorAt(int level)
  {
    if (mAggregatorMap == null)
      mAggregatorMap = getDataAggregatorMap();

    return mAggregatorMap.get(level);
  }


  @Override
  public List<String> getAggregateFieldIDs()
  {
    return mAggregateFields;
  }


  
  @Override
  public String getTemplateID()
  {
    return mID;
  }


  @Override
  public List<String> getFieldBindings()
  {
    return mXPTColumnFieldBindings;
  }
  
  public List<BindingInfo> getSortBindings()
  {
    return mSortBindings;
  }


  @Override
  public FieldTemplate getFieldTemplate(int columnIndex)
  {
    return mFieldTemplates.get(columnIndex);
  }


  @Override
  public FieldTemplate getTotalRowField(int groupLevel, int columnIndex)
  {
    FieldTemplate tmp = null;
    if (mTotalRowMap !=  null)
    {
      XPTTotalRow row = mTotalRowMap.get(groupLevel);
      if (row !=  null)
      {
        tmp = row.getAggregateField(columnIndex);
      }
    }
    return tmp;
  }


  @Override
  public boolean hasSubtotalRowAt(int groupLevel)
  {
    // Levels outside 0..mNumGroups always report no subtotal row.
    if (mTotalRowMap != null && groupLevel <= mNumGroups && groupLevel >= 0)
    {
      return (mTotalRowMap.get(groupLevel) != null);
    }
    return false;    
  }

  
  @Override
  public List<BindingInfo> getBindingInfoList()
  {
    return mBindings;
  }
  
  
  @Override
  public BindingInfo getBindingInfo(int columnIndex)
  {
    return mBindings.get(columnIndex);
  }


  @Override
  public boolean forColumnLOVs()
  {
    // Same range test as hasRequestColumn.
    return mRequestColumnIndex >= 0 && 
      mRequestColumnIndex < mTotalColumnCount;
  }


    /**
     * Returns a List of Maps. Each map represents a DataTableColumn and
     * contains its column header FO properties.
     * 
     * @return a List of column header FO property maps, or null if the
     * table has no columns. The List order corresponds to the column
     * order in the table.
     */
    @Override
    public List<Map<String, String>> getTableColumnHeaderFoProperties()
    {
      List<Map<String,String>> propList = null;
      if (mXPTColumns !=  null && mXPTColumns.size() > 0)
      {
        int colCnt = mXPTColumns.size();
        propList = new ArrayList<Map<String,String>>(colCnt);
        for (int j=0 ; j<colCnt; j++)
        {
          XPTTableColumnHeader th = mXPTColumns.get(j).getColumnHeader();
          Map<String,String> props = th.getFoProperties();
          propList.add(props);
        }
      }
      return propList;
    }
    
    @Override
    public List<Map<String, String>> getTableColumnFoProperties()
    {
      List<Map<String,String>> propList = null;
      if (mXPTColumns !=  null && mXPTColumns.size() > 0)
      {
        int colCnt = mXPTColumns.size();
        propList = new ArrayList<Map<String,String>>(colCnt);
        for (int j=0 ; j<colCnt; j++)
        {
          XPTTableColumn tc = mXPTColumns.get(j);
          Map<String,String> props = tc.getFoProperties();
          propList.add(props);
        }
      }
      return propList;
    }


    /**
     * <p>Returns an ordered collection of column header labels found 
     * in this table. The header label for each column is the label
     * attribute of its DataTableHeader.
     * 
     * @return an ordered collection of column header labels found 
     * in this table.
     */
    @Override
    public List<String> getTableHeaderLabels()
    {
      return mHeaderLabels;
    }


    /**
     * <p>Returns the value of the <s>summary</s>
     * attribute of the table.
     * 
     * @return the value of the summary attribute.
     */
  @Override
  public String getSummaryForAccessibility()
  {
    return mSummaryForAccessibility;
  }


  @Override
  public List<FieldTemplate> getTotalRowCellFieldTamplates()
  {
    List<FieldTemplate> fldTmps = new ArrayList<FieldTemplate>();
    for (Map.Entry<Integer,List<FieldTemplate>> ent: mExpressionFieldTemplateMap.entrySet())
    {
      List<FieldTemplate> fts = ent.getValue();
      if (fts !=  null)
      {
        fldTmps.addAll(fts);
      }
    }
    return fldTmps;
  } 
    
    


  }

package oracle.xdo.template.online.dms.dataquery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.xdo.template.online.dms.api.DataQueryRequest;
import oracle.xdo.template.online.dms.api.DataQueryRequest.Selector;
import oracle.xdo.template.online.dms.api.internal.DataQueryTemplate;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.DataQueryException;
import oracle.xdo.template.online.dms.common.internal.DataAggregator;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;

/**
 * A data query request with its formulas parsed: the row and column groups (a field, or a formula
 * whose values form the groups), the datum formulas, the record filter and the group filters.
 */
public class ComponentModel implements DataQueryTemplate
{
  private final DataQueryRequest mRequest;
  private final BusinessContext mBusinessContext;
  private final List<ExpressionHandler> mRowHandlers = new ArrayList<ExpressionHandler>();
  private final List<ExpressionHandler> mColumnHandlers = new ArrayList<ExpressionHandler>();
  private final List<ExpressionHandler> mDatumHandlers = new ArrayList<ExpressionHandler>();
  private final List<String> mRowFieldIDs = new ArrayList<String>();
  private final List<String> mColumnFieldIDs = new ArrayList<String>();
  private ExpressionHandler mFilter = null;
  private DataAggregator mAggregator = null;

  /** Per row level, the filter its groups must pass (null where none); empty when no level has one. */
  List<ExpressionHandler> mRowGroupFilter = new ArrayList<ExpressionHandler>();
  List<ExpressionHandler> mColumnGroupFilter = new ArrayList<ExpressionHandler>();

  public ComponentModel(DataQueryRequest request) throws DataQueryException
  {
    mRequest = request;
    mBusinessContext = request.getBusinessContext();
    try
    {
      addGroups(request.getRowSelectors(), mRowHandlers, mRowFieldIDs, mRowGroupFilter);
      addGroups(request.getColumnSelectors(), mColumnHandlers, mColumnFieldIDs, mColumnGroupFilter);
      List<Expression> datums = new ArrayList<Expression>();
      int i = 0;
      for (Selector sel : request.getDatumSelectors())
      {
        ExpressionHandler eh = mBusinessContext.createExpressionHandler(sel.getFieldID());
        // Datums are named DATUM0, DATUM1 and so on in selector order;
        // getSimpleAggregationReference maps such a name back to its position.
        eh.setExpressionID("DATUM" + (i++));
        mDatumHandlers.add(eh);
        datums.add(eh.getExpression());
      }
      // With no datums the aggregator stays null, so getDataAggregatorAt gives null at every
      // level.
      if (!datums.isEmpty())
        mAggregator = DataAggregator.forFormulas(datums);
      String filter = request.getFilter();
      // An empty filter text means no filter.
      if (filter != null && filter.length() > 0)
        mFilter = mBusinessContext.createExpressionHandler(filter);
    }
    catch (FormulaException e)
    {
      // One bad formula in any selector or filter fails the whole model.
      throw new DataQueryException("Invalid formula in data query: " + e.getMessage(), e);
    }
  }

  /**
   * A group on a bare field is that field; a group on a formula is a computed field named by the
   * formula text.
   */
  private void addGroups(List<Selector> selectors, List<ExpressionHandler> handlers, List<String> fieldIDs,
                         List<ExpressionHandler> groupFilters) throws FormulaException
  {
    List<ExpressionHandler> filters = new ArrayList<ExpressionHandler>();
    boolean hasFilter = false;
    for (Selector sel : selectors)
    {
      ExpressionHandler eh = mBusinessContext.createExpressionHandler(sel.getFieldID());
      // A group on one bare field takes that field's path as its ID, so it names the data field;
      // any other formula is known by its own text.
      if (eh.isTerminalExpression() && eh.getUsedVariables().size() == 1)
        eh.setExpressionID(eh.getUsedVariables().iterator().next());
      else
        eh.setExpressionID(sel.getFieldID());
      handlers.add(eh);
      // fieldIDs stays parallel to handlers, with one entry per level.
      fieldIDs.add(eh.getExpressionID());
      String gf = sel.getGroupFilter();
      ExpressionHandler geh = (gf != null && gf.length() > 0) ? mBusinessContext.createExpressionHandler(gf) : null;
      // Filters are kept only if some level has one. Then the list has one entry per level, with
      // null where a level has none; otherwise it stays empty. Check for emptiness before indexing
      // by level.
      hasFilter |= geh != null;
      filters.add(geh);
    }
    if (hasFilter)
      groupFilters.addAll(filters);
  }

  public DataQueryRequest getDataQueryRequest()
  {
    return mRequest;
  }

  public BusinessContext getBusinessContext()
  {
    return mBusinessContext;
  }

  public String getContextPath()
  {
    return mRequest.getContextPath();
  }

  public int getRowLevelCount()
  {
    return mRowHandlers.size();
  }

  public int getColumnLevelCount()
  {
    return mColumnHandlers.size();
  }

  public int getDatumCount()
  {
    return mDatumHandlers.size();
  }

  public List<String> getRowFieldIDs()
  {
    return mRowFieldIDs;
  }

  public List<String> getColumnFieldIDs()
  {
    return mColumnFieldIDs;
  }

  public List<String> getRowHeaders()
  {
    return headers(mRequest.getRowSelectors(), mRowHandlers);
  }

  public List<String> getColumnHeaders()
  {
    return headers(mRequest.getColumnSelectors(), mColumnHandlers);
  }

  public List<String> getDatumHeaders()
  {
    return headers(mRequest.getDatumSelectors(), mDatumHandlers);
  }

  /** The given labels; else a field's element name, or a formula's text. */
  private static List<String> headers(List<Selector> selectors, List<ExpressionHandler> handlers)
  {
    List<String> labels = new ArrayList<String>();
    for (int i = 0; i < selectors.size(); i++)
    {
      Selector sel = selectors.get(i);
      ExpressionHandler eh = handlers.get(i);
      if (sel.getLabel() != null)
        labels.add(sel.getLabel());
      else if (eh.getUsedVariables().contains(eh.getExpressionID()))
        labels.add(DMSXmlUtil.element(eh.getExpressionID()));
      else
        labels.add(sel.getFieldID());
    }
    return labels;
  }

  /** The xsd type of the field of a row level, or the data type of its formula. */
  public String getRowFieldType(int rowLevel)
  {
    return fieldType(mRowHandlers.get(rowLevel));
  }

  public String getColumnFieldType(int columnLevel)
  {
    return fieldType(mColumnHandlers.get(columnLevel));
  }

  private String fieldType(ExpressionHandler eh)
  {
    String xsd = mBusinessContext.getFieldXSDTypes().get(eh.getExpressionID());
    // Without an xsd type registered under the ID, the formula's data type is given as text.
    return xsd != null ? xsd : String.valueOf(eh.getExpression().getDataType());
  }

  public DataQueryRequest.Selector.SortOrder getRowSortOrderAt(int level)
  {
    return mRequest.getRowSelectors().get(level).getSortOrder();
  }

  public DataQueryRequest.Selector.SortOrder getColumnSortOrderAt(int level)
  {
    return mRequest.getColumnSelectors().get(level).getSortOrder();
  }

  public List<Integer> getDatumSortPriority()
  {
    List<Integer> priorities = new ArrayList<Integer>();
    for (Selector sel : mRequest.getDatumSelectors())
      priorities.add(sel.getSortPriority());
    return priorities;
  }

  public List<DataQueryRequest.Selector.SortOrder> getDatumSortOrder()
  {
    List<DataQueryRequest.Selector.SortOrder> orders = new ArrayList<DataQueryRequest.Selector.SortOrder>();
    for (Selector sel : mRequest.getDatumSelectors())
      orders.add(sel.getSortOrder());
    return orders;
  }

  public ExpressionHandler getFilterExpression()
  {
    return mFilter;
  }

  /** The row and column group formulas. */
  public List<ExpressionHandler> getGroupSelectExpressions()
  {
    // Row formulas come before column formulas.
    List<ExpressionHandler> ehs = new ArrayList<ExpressionHandler>(mRowHandlers);
    ehs.addAll(mColumnHandlers);
    return ehs;
  }

  /** Every formula of the query, each once. */
  public Set<ExpressionHandler> getAllExpressions()
  {
    // This is an identity set: a handler held in two roles is listed once, while two handlers
    // parsed from the same text both stay.
    Set<ExpressionHandler> all = Collections.newSetFromMap(new IdentityHashMap<ExpressionHandler, Boolean>());
    all.addAll(getGroupSelectExpressions());
    all.addAll(mDatumHandlers);
    if (mFilter != null)
      all.add(mFilter);
    for (ExpressionHandler eh : mRowGroupFilter)
      if (eh != null)
        all.add(eh);
    for (ExpressionHandler eh : mColumnGroupFilter)
      if (eh != null)
        all.add(eh);
    return all;
  }

  /**
   * The formulas at a level: the row levels come first, then the column levels; the level after
   * them all holds the datums.
   */
  public List<ExpressionHandler> getExpressionsAt(int level)
  {
    int rows = mRowHandlers.size();
    if (level < rows)
      return Collections.singletonList(mRowHandlers.get(level));
    if (level < rows + mColumnHandlers.size())
      return Collections.singletonList(mColumnHandlers.get(level - rows));
    // With 2 row levels and 1 column level, levels 0 and 1 are rows, level 2 is the column, and
    // level 3 or any higher level gives the datums.
    return mDatumHandlers;
  }

  /** The position of the datum with this ID, or null. */
  public Integer getSimpleAggregationReference(String simpleAggregateID)
  {
    for (int i = 0; i < mDatumHandlers.size(); i++)
      if (mDatumHandlers.get(i).getExpressionID().equals(simpleAggregateID))
        return i;
    return null;
  }

  /** The datums are aggregated over the records of every group, whatever its level. */
  public DataAggregator getDataAggregatorAt(int level)
  {
    // The level is not used.
    return mAggregator;
  }

  /** The data fields the formulas read. */
  public Set<String> getUsedDataFields()
  {
    // Sorted and without duplicates.
    Set<String> fields = new TreeSet<String>();
    for (ExpressionHandler eh : getAllExpressions())
      fields.addAll(eh.getUsedVariables());
    return fields;
  }
}

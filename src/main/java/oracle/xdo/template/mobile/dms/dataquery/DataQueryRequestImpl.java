/*
 * Builds a data query request step by step: the row, column and datum selectors are each kept in
 * their own list in the order they were added, alongside the business context, context path and an
 * optional filter. Each add method creates a selector, appends it and returns it, so the caller
 * can chain setLabel, setSort or setGroupFilter on it.
 */
package oracle.xdo.template.mobile.dms.dataquery;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.mobile.dms.api.DataQueryRequest;
import oracle.xdo.template.mobile.dms.common.BusinessContext;

/**
 * A data query request built up by its caller: row and column groups and data, in order.
 */
public class DataQueryRequestImpl implements DataQueryRequest
{
  private final BusinessContext mBusinessContext;
  private final String mContextPath;
  private final List<Selector> mRows = new ArrayList<Selector>();
  private final List<Selector> mColumns = new ArrayList<Selector>();
  private final List<Selector> mDatums = new ArrayList<Selector>();
  /**
   * Stays null until setFilter is called, and getFilter then returns null.
   */
  private String mFilter = null;

  public DataQueryRequestImpl(BusinessContext businessContext, String contextPath)
  {
    mBusinessContext = businessContext;
    mContextPath = contextPath;
  }

  public SelectorImpl addRow(String fieldID, Selector.SortOrder order)
  {
    return add(mRows, new SelectorImpl(fieldID, order));
  }

  public SelectorImpl addColumn(String fieldID, Selector.SortOrder order)
  {
    return add(mColumns, new SelectorImpl(fieldID, order));
  }

  public SelectorImpl addDatum(String formula)
  {
    // A datum keeps its formula in the field ID slot and starts with no sort order; setSort can
    // give it one later.
    return add(mDatums, new SelectorImpl(formula, null));
  }

  /**
   * Appends rather than inserts, so each list keeps the order of the calls.
   */
  private static SelectorImpl add(List<Selector> list, SelectorImpl sel)
  {
    list.add(sel);
    return sel;
  }

  public void setFilter(String filter)
  {
    mFilter = filter;
  }

  public BusinessContext getBusinessContext()
  {
    return mBusinessContext;
  }

  public String getContextPath()
  {
    return mContextPath;
  }

  /**
   * Returns the list itself, not a copy, so selectors added later appear in it and the caller's
   * changes reach this request.
   */
  public List<Selector> getRowSelectors()
  {
    return mRows;
  }

  public List<Selector> getColumnSelectors()
  {
    return mColumns;
  }

  public List<Selector> getDatumSelectors()
  {
    return mDatums;
  }

  public String getFilter()
  {
    return mFilter;
  }

  public static class SelectorImpl implements Selector
  {
    private final String mFieldID;
    private SortOrder mSortOrder;
    private String mLabel = null;
    /**
     * Null means no priority was set; setSort is the only method that sets it.
     */
    private Integer mSortPriority = null;
    private String mGroupFilter = null;

    /**
     * Package-private, so code outside this package gets selectors only through the add methods.
     */
    SelectorImpl(String fieldID, SortOrder order)
    {
      mFieldID = fieldID;
      mSortOrder = order;
    }

    public SelectorImpl setLabel(String label)
    {
      mLabel = label;
      return this;
    }

    /** Sorts the rows by this datum; priority 0 is compared first. */
    public SelectorImpl setSort(SortOrder order, int priority)
    {
      // Overwrites the order given at creation: a row added ascending, then setSort(DESCENDING,
      // 0), reports DESCENDING with priority 0.
      mSortOrder = order;
      mSortPriority = priority;
      return this;
    }

    public SelectorImpl setGroupFilter(String formula)
    {
      mGroupFilter = formula;
      return this;
    }

    public String getFieldID()
    {
      return mFieldID;
    }

    public String getLabel()
    {
      return mLabel;
    }

    public SortOrder getSortOrder()
    {
      return mSortOrder;
    }

    public Integer getSortPriority()
    {
      return mSortPriority;
    }

    public String getGroupFilter()
    {
      return mGroupFilter;
    }
  }
}

package oracle.xdo.template.mobile.dms.api;

/**
 * A pivot data query on a component: which fields form the rows, the columns and the data, and
 * how their members are sorted.
 */
public interface DataQueryRequest
{
  /**
   * Picks the members of one field for a query axis.
   */
  public interface Selector
  {
    public static enum SortOrder
    {
      ASCENDING, DESCENDING
    };

    String getFieldID();

    SortOrder getSortOrder();
  }
}

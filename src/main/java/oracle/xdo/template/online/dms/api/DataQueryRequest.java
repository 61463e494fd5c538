package oracle.xdo.template.online.dms.api;

import java.util.List;

import oracle.xdo.template.online.dms.common.BusinessContext;

/**
 * A pivot data query on a component: which fields form the rows, the columns and the data, and
 * how their members are sorted.
 */
public interface DataQueryRequest
{
  /** The fields' types, locale and time zone. */
  BusinessContext getBusinessContext();

  /** The path of the records the query runs over, e.g. /ROWSET/ROW. */
  String getContextPath();

  /** The row groups, outermost first. */
  List<Selector> getRowSelectors();

  /** The column groups, outermost first. */
  List<Selector> getColumnSelectors();

  /** The data (measures), each an aggregate formula such as SUM({/ROWSET/ROW/AMOUNT}). */
  List<Selector> getDatumSelectors();

  /** A formula the records must pass, or null. */
  String getFilter();

  /**
   * Picks the members of one field for a query axis.
   */
  public interface Selector
  {
    /**
     * For a group, this orders its members. For a datum, it orders the rows by that datum's
     * values.
     */
    public static enum SortOrder
    {
      ASCENDING, DESCENDING
    };

    /** A field path or a formula. */
    String getFieldID();

    /** The header text; null gives the field's element name. */
    String getLabel();

    /**
     * Used together with getSortPriority: when several data sort the rows, the one with the lowest
     * priority is applied first.
     */
    SortOrder getSortOrder();

    /** For a datum: its place among the data the rows are sorted by (lowest first), or null. */
    Integer getSortPriority();

    /** For a group: a formula over the group's records that keeps the group when true, or null. */
    String getGroupFilter();
  }
}

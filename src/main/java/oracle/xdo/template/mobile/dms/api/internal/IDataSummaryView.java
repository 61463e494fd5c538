package oracle.xdo.template.mobile.dms.api.internal;

import java.util.List;

/**
 * A node of a summary tree: the aggregate values of its rows, its children (the groups below it)
 * and its subview (the crossing axis, for a row node the column groups).
 */
public interface IDataSummaryView
{
  /**
   * The crossing axis of this node; for a row node, its column groups.
   */
  IDataSummaryView getSubview();

  List<IDataSummaryView> getChildren();

  /**
   * The aggregates over this node's rows.
   */
  List<Object> getAggregateValues();

  /** The value of the group's field as shown; empty for the node of all rows. */
  String getLabel();
}

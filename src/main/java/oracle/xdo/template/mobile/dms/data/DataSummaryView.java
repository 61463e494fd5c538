/*
 * Holds one group of a summary tree: the record indices it covers, the aggregate values of its
 * measures, child groups kept in the order added, and an optional subview. getAllLeafIndices walks
 * the children depth first, so only groups without children give records, in child order.
 */
package oracle.xdo.template.mobile.dms.data;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.mobile.dms.api.internal.IDataSummaryView;

/**
 * A group of records with the aggregate values of its measures, its child groups and its subview
 * (the groups crossing it).
 */
public class DataSummaryView implements IDataSummaryView
{
  private final String mLabel;
  private final List<Integer> mIndices;
  private final List<Object> mAggregateValues;
  private final List<IDataSummaryView> mChildren = new ArrayList<IDataSummaryView>();
  private IDataSummaryView mSubview = null;

  public DataSummaryView(String label, List<Integer> indices, List<Object> aggregateValues)
  {
    mLabel = label;
    // The list is stored as passed, not copied, so later changes by the caller show through here.
    mIndices = indices;
    mAggregateValues = aggregateValues;
  }

  public void addChild(DataSummaryView child)
  {
    mChildren.add(child);
  }

  public void setSubview(IDataSummaryView subview)
  {
    mSubview = subview;
  }

  public IDataSummaryView getSubview()
  {
    return mSubview;
  }

  public List<IDataSummaryView> getChildren()
  {
    return mChildren;
  }

  public List<Object> getAggregateValues()
  {
    return mAggregateValues;
  }

  public String getLabel()
  {
    return mLabel;
  }

  /** The records of the innermost groups, group after group. */
  public List<Integer> getAllLeafIndices()
  {
    List<Integer> all = new ArrayList<Integer>();
    collectLeafIndices(this, all);
    return all;
  }

  private static void collectLeafIndices(DataSummaryView view, List<Integer> all)
  {
    // A group with no children is a leaf and gives its own indices; a null index list gives
    // nothing.
    if (view.mChildren.isEmpty())
    {
      if (view.mIndices != null)
        all.addAll(view.mIndices);
      return;
    }
    // addChild accepts only DataSummaryView, so the cast holds for every child added through it.
    for (IDataSummaryView child : view.mChildren)
      collectLeafIndices((DataSummaryView) child, all);
  }
}

package oracle.xdo.template.mobile.dms.api.internal;

import oracle.xdo.template.mobile.dms.api.IViewContext;

/**
 * The data of a chart: a summary tree of its row and column groups.
 */
public interface IChartView
{
  /**
   * Builds the summary tree for a view; the getters read its result.
   */
  void populateView(IViewContext viewContext);

  IDataSummaryView getDataSummaryView();

  int getRowCount();

  int getColCount();
}

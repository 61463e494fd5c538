package oracle.xdo.template.online.dms.api;

import oracle.xdo.template.online.dms.api.internal.DataQueryTemplate;
import oracle.xdo.template.online.dms.dataquery.ComponentPresenter;
import oracle.xdo.template.online.dms.formula.ExpressionDataSet;

/**
 * The records a data query runs over: formulas read them as an expression data set, and the
 * fields a query uses are loaded into its presenter.
 */
public interface IDataStore extends ExpressionDataSet
{
  /**
   * The number of records the query's context path selects.
   */
  int getRecordCount();

  /**
   * Adds a column for each field the query uses and for each computed group of it, and registers
   * them with the presenter under their IDs.
   */
  void populateFieldView(DataQueryTemplate dataRequest, ComponentPresenter presenter);
}

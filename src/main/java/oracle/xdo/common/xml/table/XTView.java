package oracle.xdo.common.xml.table;

import oracle.xdo.XDOException;
import oracle.xdo.common.xml.table.XTConstants.Aggregation;
import oracle.xdo.common.xml.table.XTConstants.DTYPE;

/**
 * A view over a table: a sorted and filtered row order of its parent, with columns of its own
 * computed by formulas. Formulas read the columns by name.
 */
public interface XTView
{
  /** The number of rows the view shows. */
  public int getLength();

  /** Computes the formula on one row of the view. */
  public Object calculate(int row, String formulaStr, DTYPE type) throws XDOException;

  public String calculateAsString(int row, String formulaStr) throws XDOException;

  /** Aggregates a column or a formula over the rows of the view. */
  public Number calculateAggregation(String formulaOrColumn, Aggregation aggr, DTYPE type) throws XDOException;

  /** Adds a column holding the formula's value on each row. */
  public XTColumn createFormulaColumn(String name, String formulaStr, DTYPE type) throws XDOException;

  /** Adds a column holding the sum, up to each row, of a column or formula. */
  public XTColumn createRunningTotalColumn(String colName, String formulaStr, DTYPE type) throws XDOException;
}

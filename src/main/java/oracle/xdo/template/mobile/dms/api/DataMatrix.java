package oracle.xdo.template.mobile.dms.api;

import java.util.List;

import oracle.xdo.template.mobile.dms.formula.FormulaException;

/**
 * A read-only matrix of rows by columns whose cells hold one value per datum (measure), with the
 * row and column labels that a chart or table draws.
 */
public interface DataMatrix
{
  int getRowCount();

  int getColumnCount();

  /**
   * The number of values in each cell, one per datum.
   */
  int getDatumCount();

  String getRowLabels(int rowIndex);

  String getColumnLabels(int columnIndex);

  /**
   * The cell's values, one per datum; reading them can fail with a FormulaException because cell
   * values may come from formulas.
   */
  List<Object> getData(int rowIndex, int columnIndex) throws FormulaException;

  List<String> getDatumHeaders();

  List<Integer> getUpdatedRowIndices();

  List<Integer> getUpdatedColumnIndices();
}

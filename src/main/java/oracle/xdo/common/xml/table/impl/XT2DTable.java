package oracle.xdo.common.xml.table.impl;

import java.util.ArrayList;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.xml.table.XTConstants.DTYPE;
import oracle.xdo.common.xml.table.util.DataArray;

/**
 * Column-wise storage of a fixed number of rows; a row never set reads null.
 */
public class XT2DTable<T>
{
  private final int mRows;
  private final ArrayList<DataArray> mColumns = new ArrayList<DataArray>();

  /**
   * The row count is fixed here; columns may be added at any time.
   */
  public XT2DTable(int rows)
  {
    mRows = rows;
  }

  public int getRowCount()
  {
    return mRows;
  }

  /** Adds an empty column and returns its index. */
  public int addColumn(DTYPE type)
  {
    mColumns.add(new DataArray(type));
    // Indexes count from 0 in the order columns were added.
    return mColumns.size() - 1;
  }

  public void setValue(int row, int col, T value)
  {
    checkRow(row);
    mColumns.get(col).setValue(row, value);
  }

  @SuppressWarnings("unchecked")
  public T getValue(int row, int col)
  {
    checkRow(row);
    DataArray arr = mColumns.get(col);
    // Rows past the column's stored size read null, so a column need not be filled up to the row
    // count.
    return row < arr.size() ? (T) arr.get(row) : null;
  }

  private void checkRow(int row)
  {
    // Only the row is checked; a bad column index fails in ArrayList.get.
    if (row < 0 || row >= mRows)
      throw new XDORuntimeException("Row " + row + " out of bound, expected 0 to " + (mRows - 1) + ".");
  }
}

/*
 * Wraps another DataGrid and passes almost every query and update straight through to it.
 * Subclasses supply only the row and column index lists, and the two static factories return the
 * table and priority subclasses. The nested AccessorImpl points at one cell and reads and writes
 * that cell's datums through its grid. RowImpl wraps an accessor so rows can be sorted by the
 * grid's sort sequence and directions. DataGridImpl is a small in-memory grid built from a list of
 * doubles, with one row per value and one accessor per row at column 0.
 */
package oracle.xdo.template.online.dms.formula;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.online.dms.formula.impl.PriorityDataGridImpl;
import oracle.xdo.template.online.dms.formula.impl.TableDataGridImpl;

public abstract class BaseDataGrid implements DataGrid {

  /**
   * The wrapped grid that every forwarding method calls. Apart from the two label-value methods,
   * none of them checks it for null, so a subclass built with the no-argument constructor must
   * override any method it lets callers use.
   */
  protected DataGrid mDataGrid = null;
  /**
   * A count copied when the object is built. getDatumCount still asks the wrapped grid each time
   * instead of reading this field.
   */
  protected int mDatumCount = 0;
  /**
   * An accessor list taken from the wrapped grid at construction. getDatumAccessors asks the
   * wrapped grid again rather than returning this field.
   */
  protected List<DataGrid.Accessor> mDatumAccessors = null;


  protected BaseDataGrid() {
  }

  /**
   * The grid must not be null, because it is read at once to copy the datum count and accessors.
   */
  protected BaseDataGrid(DataGrid grid) {
    mDataGrid = grid;
    mDatumCount = grid.getDatumCount();
    mDatumAccessors = grid.getDatumAccessors();
  }

  public abstract List<Integer> getRowIndices();

  public abstract List<Integer> getColumnIndices();

  public static BaseDataGrid createTableDataGrid(DataGrid dataGrid) {
    return new TableDataGridImpl(dataGrid);
  }

  public static BaseDataGrid createPriorityDataGrid(DataGrid dataGrid) {
    return new PriorityDataGridImpl(dataGrid);
  }


  public List<DataGrid.Accessor> getDatumAccessors() {
    return mDataGrid.getDatumAccessors();
  }

  public List<DataGrid.Row> getTableRows() {
    return mDataGrid.getTableRows();
  }

  public int getRowLevelCount() {
    return mDataGrid.getRowLevelCount();
  }

  public int getColumnLevelCount() {
    return mDataGrid.getColumnLevelCount();
  }

  public int getRowCount() {
    return mDataGrid.getRowCount();
  }

  public int getColumnCount() {
    return mDataGrid.getColumnCount();
  }

  public int getDatumCount() {
    return mDataGrid.getDatumCount();
  }

  public Object getValue(int rowIndex, int columnIndex, int datumIndex) throws FormulaException {
    return mDataGrid.getValue(rowIndex, columnIndex, datumIndex);
  }

  public void setValue(int rowIndex, int columnIndex, int datumIndex,
                       Object val) throws FormulaException {
    mDataGrid.setValue(rowIndex, columnIndex, datumIndex, val);
  }

  public List<Integer> getDetailedRowIndices(int groupRowIndex) {
    return mDataGrid.getDetailedRowIndices(groupRowIndex);
  }

  public DataGrid.Group getStartGroupAtLevel(int level) {
    return mDataGrid.getStartGroupAtLevel(level);
  }

  public List<Integer> getGroupRowIndices() {
    return mDataGrid.getGroupRowIndices();
  }

  public List<Integer> getGroupColumnIndices() {
    return mDataGrid.getGroupColumnIndices();
  }

  public List<String> getDatumHeaders() {
    return mDataGrid.getDatumHeaders();
  }

  public List<String> getRowHeaders() {
    return mDataGrid.getRowHeaders();
  }

  public List<String> getColumnHeaders() {
    return mDataGrid.getColumnHeaders();
  }

  public String getColumnLabels(int columnIndex) {
    return mDataGrid.getColumnLabels(columnIndex);
  }

  public String getRowLabels(int rowIndex) {
    return mDataGrid.getRowLabels(rowIndex);
  }

  public List<Object> getData(int rowIndex, int columnIndex) throws FormulaException {
    return mDataGrid.getData(rowIndex, columnIndex);
  }

  public int[] getSortSequence() {
    return mDataGrid.getSortSequence();
  }

  public int[] getSortDirection() {
    return mDataGrid.getSortDirection();
  }

  public void setSortSequence(int[] sortSequence) {
    mDataGrid.setSortSequence(sortSequence);
  }

  public void setSortDirection(int[] sortDirection) {
    mDataGrid.setSortDirection(sortDirection);
  }

  public List<Object> getRowLabelValues(int rowIndex) {
    // With no wrapped grid this returns null instead of throwing, so a caller can ask for labels
    // from a grid that has none.
    if (mDataGrid == null)
      return null;
    return mDataGrid.getRowLabelValues(rowIndex);
  }

  public boolean hasDataSort() {
    return mDataGrid.hasDataSort();
  }

  public List<Object> getColumnLabelValues(int columnIndex) {
    if (mDataGrid == null)
      return null;
    return mDataGrid.getColumnLabelValues(columnIndex);
  }

  public List<Integer> getUpdatedRowIndices() {
    return mDataGrid.getUpdatedRowIndices();
  }

  public List<Integer> getUpdatedColumnIndices() {
    return mDataGrid.getUpdatedColumnIndices();
  }

  public void setUpdatedRowIndices(List<Integer> indices) {
    mDataGrid.setUpdatedRowIndices(indices);
  }

  public void setUpdatedColumnIndices(List<Integer> indices) {
    mDataGrid.setUpdatedColumnIndices(indices);
  }

  /**
   * Returns an accessor bound to one row and column of the given grid. Its datums are read from
   * that grid at call time, not stored in the accessor.
   */
  public static Accessor createAccessor(int rowIndex, int columnIndex, DataGrid dataGrid) {
    return new AccessorImpl(rowIndex, columnIndex, dataGrid);
  }

  public static class AccessorImpl implements DataGrid.Accessor {

    int mRowIndex = 0;
    int mColumnIndex = 0;
    DataGrid mDataGrid = null;

    public AccessorImpl(int rowIndex, int columnIndex, DataGrid dataGrid) {
      mDataGrid = dataGrid;
      mRowIndex = rowIndex;
      mColumnIndex = columnIndex;
    }

    public int getRowIndex() {
      return mRowIndex;
    }

    public int getColumnIndex() {
      return mColumnIndex;
    }

    /**
     * A null datum comes back as null. Any value that is not a Number raises FormulaException, so
     * only numeric measures pass through.
     */
    public Number getMeasure(int datumIndex) throws FormulaException {
      Object val = mDataGrid.getValue(mRowIndex, mColumnIndex, datumIndex);
      if (val == null)
        return null;
      if (val instanceof Number)
        return (Number)val;
      else
        throw new FormulaException("Measure must be of number type.");
    }

    /**
     * Shows only datum 0. It gives an empty string when that datum is null or cannot be read, and
     * prints the stack trace in the second case.
     */
    public String toString() {
      Object v = null;
      try { 
        v = getMeasure(0);
        if(v == null) return "";
        else
          return "\n" + v.toString() + ", at row: " + getRowIndex() + ", column: " + getColumnIndex();
      }catch(FormulaException e) {
        e.printStackTrace();
        return "";
      }
    }
    
    public void setMeasure(int datumIndex, Number value) throws FormulaException {
      mDataGrid.setValue(mRowIndex, mColumnIndex, datumIndex, value);
    }

    public List<Object> getData() throws FormulaException {
      return mDataGrid.getData(mRowIndex, mColumnIndex);
    }

    /**
     * Any exception from getData counts as null data, so a cell that cannot be read reports the
     * same as an empty one.
     */
    public boolean isNullData() {
      List<Object> vals = null;
      try {
        vals = getData();
        return vals == null;
      } catch (Exception e) {
        return true;
      }
    }

    public DataGrid getDataGrid() {
      return mDataGrid;
    }
  }


  public static class RowImpl implements DataGrid.Row, Comparable<DataGrid.Row> {

    DataGrid.Accessor mAccessor = null;

    public RowImpl(DataGrid.Accessor accessor) {
      mAccessor = accessor;
    }

    /**
     * Compares rows key by key using the sort settings of this row's grid. Direction is indexed by
     * the datum index k, not by position j. For example, with sequence {0} and direction {1}, data
     * 3.0 against 5.0 gives -1, so 3.0 sorts first; with direction {-1} it gives 1. Nulls are
     * returned before the direction is applied, so they sort last in either direction. With no
     * sequence, every pair compares equal.
     */
    public int compareTo(DataGrid.Row o) {
      List<Object> lhs = this.getData();
      List<Object> rhs = o.getData();
      int[] sorSequence = this.mAccessor.getDataGrid().getSortSequence();
      int[] sorDirection = this.mAccessor.getDataGrid().getSortDirection();
      if (sorSequence != null && sorSequence.length > 0) {
        if (lhs == null && rhs == null)
          return 0;
        // A row whose data is null, for example after getData failed, sorts after rows that have
        // data.
        if (lhs == null)
          return 1;
        if (rhs == null)
          return -1;
        for (int j = 0; j < sorSequence.length; j++) {
          int k = sorSequence[j];
          Object lhsv = lhs.get(k);
          Object rhsv = rhs.get(k);
          // When both key values are null, this key is a tie and the next key is checked. A
          // null value sorts last.
          if (lhsv == null && rhsv == null)
            continue;
          if (lhsv == null)
            return 1;
          if (rhsv == null)
            return -1;
          // The key values must be Comparable with each other, or the cast or compareTo throws at
          // sort time.
          int cp = ((Comparable)lhsv).compareTo(rhsv);
          if (cp != 0)
            return sorDirection[k] * cp;
        }
      }
      return 0;
    }


    /**
     * A row index above 0 gives row labels, with column labels added when the column index is also
     * above 0. Otherwise only column labels are used. The column labels are added with addAll onto
     * the list the grid returned.
     */
    public List<Object> getLabels() {
      int rowIndex = mAccessor.getRowIndex();
      int colIndex = mAccessor.getColumnIndex();
      List<Object> labels = null;
      if (rowIndex > 0) {
        labels = mAccessor.getDataGrid().getRowLabelValues(rowIndex);
        if (colIndex > 0) {
          labels.addAll(mAccessor.getDataGrid().getColumnLabelValues(colIndex));
        }
      } else 
        labels = mAccessor.getDataGrid().getColumnLabelValues(colIndex);
      return labels;
    }

    /**
     * Gives labels followed by data. If there are no labels, the data alone is returned. If there
     * is no data, one null is added per datum, so two labels with a datum count of 2 give [label1,
     * label2, null, null].
     */
    public List<Object> getCells() {
      List<Object> cells = getLabels();
      List<Object> data = getData();
      if (cells != null && data != null) {
        cells.addAll(data);
      } else if (cells == null) {
        return data;
      } else {
        for(int i=0; i<mAccessor.getDataGrid().getDatumCount(); i++)
          cells.add(null);
      }
      return cells;
    }

    public Accessor getAccessor() {
      return mAccessor;
    }

    /**
     * A FormulaException is printed and not rethrown, so the caller cannot tell the value was not
     * stored.
     */
    public void setMeasureAt(int datumIndex, Number value) {
      try {
       mAccessor.setMeasure(datumIndex, value);
      } catch (FormulaException e) {
        e.printStackTrace();
      }
      
    }

    /**
     * On failure this returns null, which compareTo sorts last and getCells pads with nulls.
     */
    public List<Object> getData() {
      try {
        return mAccessor.getData();
      } catch (FormulaException e) {
        e.printStackTrace();
      }
      return null;
    }
    
    public String toString() {
      return "\n" + this.getCells().toString(); 
    }
  }

  /**
   * An in-memory grid with a single column. Each row's data list holds its value twice, and datum
   * count is fixed at 2 to match.
   */
  protected static class DataGridImpl extends BaseDataGrid {

    List<List<Object>> mGridValues = new ArrayList<List<Object>>();
    /**
     * This field hides the inherited list of the same name, and this class's methods use only this
     * one.
     */
    protected List<DataGrid.Accessor> mDatumAccessors = new ArrayList<Accessor>();

    /**
     * By default the grid sorts by datum 0, ascending.
     */
    int[] mSortSequence = { 0 };
    int[] mSortDirection = { 1 };

    /**
     * For values [2.0, 7.0] this builds rows [[2.0, 2.0], [7.0, 7.0]] and accessors at (0,0) and
     * (1,0). Accessor order follows the input order.
     */
    public DataGridImpl(List<Double> values) {
      for (Double v : values) {
        List<Object> rvs = new ArrayList<Object>();
        rvs.add(v);
        rvs.add(v);
        mGridValues.add(rvs);
      }
      for (int i = 0; i < mGridValues.size(); i++) {
        DataGrid.Accessor acc = BaseDataGrid.createAccessor(i, 0, this);
        if (acc != null) {
          mDatumAccessors.add(acc);
        }
      }
    }

    public void setSortSequence(int[] sortSequence) {
      mSortSequence = sortSequence;
    }

    public void setSortDirection(int[] sortDirection) {
      mSortDirection = sortDirection;
    }

    public int[] getSortSequence() {
      return mSortSequence;
    }

    public int[] getSortDirection() {
      return mSortDirection;
    }

    public boolean hasDataSort() {
      return mSortSequence != null && mSortSequence.length > 0;
    }

    public List<DataGrid.Accessor> getDatumAccessors() {
      return mDatumAccessors;
    }

    /**
     * Each row holds two datums: the value and its copy.
     */
    public int getDatumCount() {
      return 2;
    }

    public int getRowCount() {
      return mGridValues.size();
    }

    /**
     * The column index is ignored, since every row has only the one column.
     */
    public List<Object> getData(int rowIndex, int columnIndex) throws FormulaException {
      return mGridValues.get(rowIndex);
    }

    public Object getValue(int rowIndex, int columnIndex, int datumIndex) throws FormulaException {
      return mGridValues.get(rowIndex).get(datumIndex);
    }

    public void setValue(int rowIndex, int columnIndex, int datumIndex,
                         Object val) throws FormulaException {
      // The value is cast to Number, so a non-numeric value throws ClassCastException. datumIndex
      // must be 0 or 1.
      mGridValues.get(rowIndex).set(datumIndex, (Number)val);
    }

    /**
     * Builds a new list of new rows on each call, one per accessor, in accessor order.
     */
    public List<DataGrid.Row> getTableRows() {
      List<DataGrid.Row> rows = new ArrayList<DataGrid.Row>();
      for (DataGrid.Accessor acc : mDatumAccessors) {
        rows.add(new RowImpl(acc));
      }
      return rows;
    }

    /**
     * Gives null instead of an index list, as getColumnIndices does below.
     */
    public List<Integer> getRowIndices() {
      return null;
    }

    public List<Integer> getColumnIndices() {
      return null;
    }
  }
}

package oracle.xdo.template.online.dms.dataset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.xdo.template.online.dms.common.IData;

/**
 * The rows of one repeating group of a data set, a column per field. A child table (a group
 * nested in this one) hangs on a KEY column of this table named like the child; column 0 of a
 * child table, named "..", holds the parent row of each of its rows.
 */
public class Table
{
  private final String mName;
  private final Table mParent;
  private final List<TableColumn> mColumns = new ArrayList<TableColumn>();
  private int mRowCount = 0;

  public Table(String name, Table parent)
  {
    mName = name;
    mParent = parent;
  }

  public String getName()
  {
    return mName;
  }

  public Table getParent()
  {
    return mParent;
  }

  /** The table whose field columns this table's rows hold: the table itself. */
  public Table getContextTable()
  {
    return this;
  }

  /** Adds a column of the given name and type; returns its index. */
  public int addColumn(String name, IData.TYPE type, TableColumn column)
  {
    // Overwrites the column's table, name, type and kind, so one column object cannot serve two
    // tables.
    column.table = this;
    column.name = name;
    column.dataType = type;
    column.columnType = Column.COLUMN_TYPE.FIELD;
    mColumns.add(column);
    return mColumns.size() - 1;
  }

  /** Adds a KEY column (named like the child table) linking the rows to the child's rows. */
  public int addChildTable(Table child, TableColumn keyColumn)
  {
    // The KEY column takes the child's name, so getColumn(child name) finds it. If a field has the
    // same name, the one added first wins.
    int index = addColumn(child.getName(), IData.TYPE.KEY, keyColumn);
    keyColumn.childTable = child;
    return index;
  }

  /** Adds an empty row; returns its index. */
  public int addRow()
  {
    // Only counts; the columns are filled by the setters. Rows never set become null at
    // commitData.
    return mRowCount++;
  }

  public int getRowCount()
  {
    return mRowCount;
  }

  public int getColumnCount()
  {
    return mColumns.size();
  }

  /** Index of the column of that name, or -1. */
  public int getColumn(String name)
  {
    // A linear search in which the first column with the name wins.
    for (int i = 0; i < mColumns.size(); i++)
    {
      if (mColumns.get(i).name.equals(name))
        return i;
    }
    return -1;
  }

  public String getColumnName(int col)
  {
    return mColumns.get(col).name;
  }

  public IData.TYPE getType(int col)
  {
    return mColumns.get(col).dataType;
  }

  public TableColumn getInternalTableColumn(int col)
  {
    return mColumns.get(col);
  }

  /** The child table a KEY column points into, or null. */
  public Table getChildTable(int col)
  {
    return mColumns.get(col).childTable;
  }

  public void setString(int row, int col, String value)
  {
    mColumns.get(col).setString(row, value);
  }

  public void setDate(int row, int col, Date value)
  {
    mColumns.get(col).setDate(row, value);
  }

  public void setDoubleValue(int row, int col, double value)
  {
    mColumns.get(col).setDoubleValue(row, value);
  }

  public void setIntValue(int row, int col, int value)
  {
    mColumns.get(col).setIntValue(row, value);
  }

  public void setLongValue(int row, int col, long value)
  {
    mColumns.get(col).setLongValue(row, value);
  }

  public void setKeyIfNull(int row, int col, int value)
  {
    mColumns.get(col).setKeyIfNull(row, value);
  }

  /**
   * Ends loading: the child tables first (a child with fewer rows than this table gets null rows
   * and keys here), then each column of this table.
   */
  public void commitData()
  {
    // Children are committed before this table's columns, so a child is complete before the keys
    // pointing into it are.
    for (TableColumn column : mColumns)
    {
      if (column.childTable != null)
        column.childTable.commitData();
    }
    // Loops over a copy, so columns added or removed while committing do not break the loop.
    for (TableColumn column : new ArrayList<TableColumn>(mColumns))
      column.commitData(mRowCount);
  }
}

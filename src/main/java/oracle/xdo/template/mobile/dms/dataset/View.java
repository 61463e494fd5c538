package oracle.xdo.template.mobile.dms.dataset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.formula.DataField;

/**
 * The rows of the table at one context path, with the columns a component asks for: fields of
 * that table or of an ancestor table (an ancestor's value is the one of the enclosing row), and
 * formula columns whose values a DataField computes. Columns are addressed by the index that
 * addColumn or addFormulaColumn returned.
 */
public class View
{
  private final Table mTable;
  private final List<Column> mColumns = new ArrayList<Column>();
  private final List<String> mColumnNames = new ArrayList<String>();

  public View(Table table)
  {
    mTable = table;
  }

  public Table getTable()
  {
    return mTable;
  }

  public String getContextPath()
  {
    return mTable.getPath();
  }

  public int getRowCount()
  {
    return mTable.getRowCount();
  }

  public int getColumnCount()
  {
    return mColumns.size();
  }

  /** The index of a column added before, or -1. */
  public int getColumnIndex(String name)
  {
    // Field paths and formula names share one list, so a formula named like a field path finds
    // that field's index.
    return mColumnNames.indexOf(name);
  }

  public Column getColumn(int col)
  {
    return mColumns.get(col);
  }

  /**
   * Adds the column of a field path; a field added before gives its index again. The field's
   * element must sit in this view's table or an ancestor of it; when allowMissing is false a
   * field outside them is an error, otherwise it is a column without values.
   */
  public int addColumn(String fieldPath, boolean allowMissing)
  {
    int idx = mColumnNames.indexOf(fieldPath);
    if (idx >= 0)
      return idx;
    int slash = fieldPath.lastIndexOf('/');
    // The table path is everything before the last slash. A field with no slash, or with only a
    // leading one, looks for a table with the empty path.
    String tablePath = slash > 0 ? fieldPath.substring(0, slash) : "";
    int depth = 0;
    Table owner = mTable;
    // Climbs from this view's table, with depth counting the levels climbed, so 0 means the field
    // is in this table.
    while (owner != null && !owner.getPath().equals(tablePath))
    {
      owner = owner.getParent();
      depth++;
    }
    if (owner == null && !allowMissing)
      throw new IllegalArgumentException("The field " + fieldPath + " is not in the data at " + mTable.getPath());
    // A missing owner, or an owner that never loaded this field, gives a STRING column that reads
    // null in every row.
    TableColumn col = owner == null ? null : owner.getColumn(fieldPath);
    IData.TYPE type = col == null ? IData.TYPE.STRING : col.getType();
    mColumns.add(new AncestorColumn(fieldPath, type, col, depth));
    mColumnNames.add(fieldPath);
    return mColumns.size() - 1;
  }

  /** Adds a column whose values the data field computes for each row. */
  public int addFormulaColumn(String name, DataField field)
  {
    // A formula under an existing name replaces that column in place and keeps its index, even
    // when the old column is a field.
    int idx = mColumnNames.indexOf(name);
    FormulaColumn col = new FormulaColumn(name, field);
    if (idx >= 0)
    {
      mColumns.set(idx, col);
      return idx;
    }
    mColumns.add(col);
    mColumnNames.add(name);
    return mColumns.size() - 1;
  }

  public Object getValue(int row, int col)
  {
    return mColumns.get(col).getValue(row);
  }

  public String getString(int row, int col)
  {
    return mColumns.get(col).getString(row);
  }

  public Date getDate(int row, int col)
  {
    return mColumns.get(col).getDate(row);
  }

  public double getDoubleValue(int row, int col)
  {
    return mColumns.get(col).getDoubleValue(row);
  }

  public int getIntValue(int row, int col)
  {
    return mColumns.get(col).getIntValue(row);
  }

  public long getLongValue(int row, int col)
  {
    return mColumns.get(col).getLongValue(row);
  }

  public boolean isEmptyOrNull(int row, int col)
  {
    return mColumns.get(col).isEmptyOrNull(row);
  }

  /** A table column read through the row of the view's table `depth` levels up. */
  private class AncestorColumn extends Column
  {
    private final TableColumn mData;
    private final int mDepth;

    AncestorColumn(String name, TYPE type, TableColumn data, int depth)
    {
      super(name, type, COLUMN_TYPE.DATA);
      mData = data;
      mDepth = depth;
    }

    private int map(int row)
    {
      // With depth 2, row 5 becomes its parent row, and then that row's parent row in the
      // grandparent table.
      Table t = mTable;
      for (int i = 0; i < mDepth; i++)
      {
        row = t.getParentRow(row);
        t = t.getParent();
      }
      return row;
    }

    public Object getValue(int row)
    {
      return mData == null ? null : mData.getValue(map(row));
    }

    @Override
    public String getString(int row)
    {
      // Passes the ancestor's loaded text through, instead of the toString of its typed value.
      return mData == null ? null : mData.getString(map(row));
    }
  }

  private static class FormulaColumn extends Column
  {
    private final DataField mField;

    FormulaColumn(String name, DataField field)
    {
      // Typed STRING whatever the field returns; the number and date getters still test the actual
      // value.
      super(name, TYPE.STRING, COLUMN_TYPE.FORMULA);
      mField = field;
    }

    public Object getValue(int row)
    {
      return mField.getValue(row);
    }

    @Override
    public boolean isEmptyOrNull(int row)
    {
      return mField.isEmptyOrNull(row);
    }
  }
}

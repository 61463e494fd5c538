package oracle.xdo.template.mobile.dms.dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.xdo.template.mobile.dms.common.BusinessContext;

/**
 * The rows of one repeating element of an XML data file (for /ROWSET/ROW, each ROW element), with
 * a column per leaf child (/ROWSET/ROW/AMOUNT). Each row knows the row of the parent table it sits
 * in, so a nested table reaches its ancestors' values. Tables form a tree like the elements do.
 */
public class Table
{
  private final String mPath;
  private final Table mParent;
  private final BusinessContext mBusinessContext;
  private final StringPool mPool;
  private final Map<String, TableColumn> mColumns = new LinkedHashMap<String, TableColumn>();
  private final Map<String, Table> mChildren = new LinkedHashMap<String, Table>();
  private final List<Integer> mParentRows = new ArrayList<Integer>();

  public Table(String path, Table parent, BusinessContext businessContext, StringPool pool)
  {
    mPath = path;
    mParent = parent;
    mBusinessContext = businessContext;
    mPool = pool;
  }

  public String getPath()
  {
    return mPath;
  }

  public Table getParent()
  {
    return mParent;
  }

  /**
   * A copy of the child tables in creation order; adding to it does not change the tree.
   */
  public List<Table> getChildTables()
  {
    return new ArrayList<Table>(mChildren.values());
  }

  /** The table of a child element path, made on first use. */
  public Table getOrCreateChild(String path)
  {
    Table t = mChildren.get(path);
    if (t == null)
    {
      t = new Table(path, this, mBusinessContext, mPool);
      mChildren.put(path, t);
    }
    return t;
  }

  /** The table at a path in this subtree, or null. */
  public Table findTable(String path)
  {
    // Only children whose path is a prefix of the sought path are searched, so branches that
    // cannot hold it are skipped.
    if (mPath.equals(path))
      return this;
    for (Table child : mChildren.values())
    {
      if (path.startsWith(child.mPath))
      {
        Table t = child.findTable(path);
        if (t != null)
          return t;
      }
    }
    return null;
  }

  /** Adds a row inside the given row of the parent table; returns its index. */
  public int newRow(int parentRow)
  {
    mParentRows.add(parentRow);
    return mParentRows.size() - 1;
  }

  public int getRowCount()
  {
    return mParentRows.size();
  }

  public int getParentRow(int row)
  {
    return mParentRows.get(row);
  }

  /** Sets a field's text in a row; the field's column is typed from the business context. */
  public void setText(String fieldPath, int row, String text)
  {
    TableColumn col = mColumns.get(fieldPath);
    if (col == null)
    {
      // The type is looked up once, when the field is first seen. With no business context it is
      // null, which TableColumn stores as STRING.
      col = new TableColumn(fieldPath, mBusinessContext == null ? null : mBusinessContext.getFieldType(fieldPath), mPool);
      mColumns.put(fieldPath, col);
    }
    // The first text set for a field in a row wins. A later text for the same row is ignored, even
    // when the first one was empty.
    if (col.getString(row) == null)
      col.setText(row, text);
  }

  public TableColumn getColumn(String fieldPath)
  {
    return mColumns.get(fieldPath);
  }

  public Map<String, TableColumn> getColumns()
  {
    // The live map, in the order the fields were first seen.
    return mColumns;
  }

  /** Ends loading of this table and the tables below it. */
  public void commitData()
  {
    for (TableColumn col : mColumns.values())
      col.commitData(getRowCount());
    for (Table child : mChildren.values())
      child.commitData();
  }
}

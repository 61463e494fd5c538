package oracle.xdo.common.xml.table.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import oracle.xdo.common.formula2.FPParsedFormula;
import oracle.xdo.common.xml.table.XTConstants.DTYPE;

/**
 * The columns of one table by name; a view's manager also sees its parent's columns.
 */
public class XTColumnManager
{
  private final XT2DTable<?> mTable;
  private final XTColumnManager mParent;
  private final LinkedHashMap<String, XTColumnInfo> mColumns = new LinkedHashMap<String, XTColumnInfo>();

  public XTColumnManager(XT2DTable<?> table, XTColumnManager parentMan)
  {
    mTable = table;
    mParent = parentMan;
  }

  /** The column of this name here or in a parent, else null. */
  public XTColumnInfo getColumnInfo(String name)
  {
    if (name == null)
      return null;
    // This manager is searched before its parent, so the nearest definition of a name wins.
    XTColumnInfo info = mColumns.get(name);
    if (info == null && mParent != null)
      info = mParent.getColumnInfo(name);
    return info;
  }

  /** Adds a column to this manager's table; null when the name is taken here or in a parent. */
  public XTColumnInfo createColumnInfo(String name, FPParsedFormula formula, DTYPE type)
  {
    // Checking the parents as well keeps a name unique across a view and all its ancestors. The
    // check comes before addColumn, so a refused name adds no column to the table.
    if (name == null || getColumnInfo(name) != null)
      return null;
    XTColumnInfo info = new XTColumnInfo(name, type, mTable, mTable.addColumn(type), formula);
    mColumns.put(name, info);
    return info;
  }

  /** The parent's columns first, then this manager's, in order of creation. */
  public XTColumnInfo[] getAllColumns()
  {
    ArrayList<XTColumnInfo> all = new ArrayList<XTColumnInfo>();
    if (mParent != null)
    {
      for (XTColumnInfo info : mParent.getAllColumns())
        all.add(info);
    }
    all.addAll(mColumns.values());
    return all.toArray(new XTColumnInfo[all.size()]);
  }
}

package oracle.xdo.common.xml.table.impl;

import oracle.xdo.common.xml.table.XTConstants.DTYPE;
import oracle.xdo.common.xml.table.XTSortField;

public class XTSortItemImpl implements XTSortField
{
  private final String mColumnOrFormula;
  private final boolean mAscending;
  private final DTYPE mType;

  /**
   * @param type the type a formula's values are compared as (a column's own type is used for a column)
   */
  public XTSortItemImpl(String columnOrFormula, boolean ascending, DTYPE type)
  {
    mColumnOrFormula = columnOrFormula;
    mAscending = ascending;
    mType = (type == null) ? DTYPE.STRING : type;
  }

  public String getColumnOrFormula()
  {
    return mColumnOrFormula;
  }

  public boolean isAscending()
  {
    return mAscending;
  }

  public DTYPE getType()
  {
    return mType;
  }

  /** The cache key of a list of sort items. */
  static String keyOf(XTSortItemImpl[] items)
  {
    StringBuilder sb = new StringBuilder();
    for (XTSortItemImpl item : items)
      sb.append(item.mColumnOrFormula).append('\u0000').append(item.mAscending).append(item.mType).append('\u0001');
    return sb.toString();
  }
}

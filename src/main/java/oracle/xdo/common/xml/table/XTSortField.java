package oracle.xdo.common.xml.table;

import oracle.xdo.common.xml.table.XTConstants.DTYPE;

/**
 * A sort key: a column name or a formula, its order and, for a formula, the type its values are
 * compared as.
 */
public interface XTSortField
{
  public String getColumnOrFormula();

  public boolean isAscending();

  public DTYPE getType();
}

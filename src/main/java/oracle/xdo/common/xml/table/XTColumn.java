package oracle.xdo.common.xml.table;

import oracle.xdo.common.xml.table.XTConstants.DTYPE;

/**
 * A column of a table or view, read by name in formulas.
 */
public interface XTColumn
{
  public String getName();

  public DTYPE getType();
}

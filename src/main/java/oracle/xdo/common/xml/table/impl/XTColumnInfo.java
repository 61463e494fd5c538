package oracle.xdo.common.xml.table.impl;

import oracle.xdo.common.formula2.FPParsedFormula;
import oracle.xdo.common.xml.table.XTColumn;
import oracle.xdo.common.xml.table.XTConstants.DTYPE;

/**
 * A column: its place (table and index) and, for a computed column, its formula.
 */
public class XTColumnInfo implements XTColumn
{
  private final String mName;
  private final DTYPE mType;
  private final XT2DTable<?> mTable;
  private final int mIndex;
  private final FPParsedFormula mFormula;

  /**
   * index is the column's slot in table as returned by its addColumn; formula is null for a plain
   * column. The name is not checked here, since XTColumnManager keeps it unique.
   */
  XTColumnInfo(String name, DTYPE type, XT2DTable<?> table, int index, FPParsedFormula formula)
  {
    mName = name;
    mType = type;
    mTable = table;
    mIndex = index;
    mFormula = formula;
  }

  public String getName()
  {
    return mName;
  }

  public DTYPE getType()
  {
    return mType;
  }

  /** The column's index in its table. */
  public int getIndex()
  {
    return mIndex;
  }

  public XT2DTable<?> getTable()
  {
    return mTable;
  }

  /** The formula of a computed column, else null. */
  public FPParsedFormula getFormula()
  {
    return mFormula;
  }
}

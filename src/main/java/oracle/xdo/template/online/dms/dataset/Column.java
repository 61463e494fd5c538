package oracle.xdo.template.online.dms.dataset;

import java.util.Date;

import oracle.xdo.template.online.dms.common.IData;

/**
 * A named, typed column of values read by row number. Null values are stored as the type's
 * marker (MIN_VALUE for numbers, DATE_NULL, BOOLEAN_NULL, null text).
 */
public abstract class Column implements IData
{
  /**
   * FIELD is the only kind, and every column is a FIELD.
   */
  public static enum COLUMN_TYPE
  {
    FIELD
  };

  protected COLUMN_TYPE columnType = COLUMN_TYPE.FIELD;
  protected String name;
  protected IData.TYPE dataType;

  public String getName()
  {
    return name;
  }

  public IData.TYPE getType()
  {
    return dataType;
  }

  public COLUMN_TYPE getColumnType()
  {
    return columnType;
  }

  public abstract boolean isEmptyOrNull(int row);

  public abstract String getString(int row);

  public abstract double getDoubleValue(int row);

  public abstract int getIntValue(int row);

  public abstract long getLongValue(int row);

  public abstract Date getDate(int row);

  public abstract Object getValue(int row);

  /** Hash of the value at row; rows whose values are equal hash alike. */
  public abstract int hashCode(int row);

  public abstract int compare(int row1, int row2);

  public abstract boolean equals(int row1, int row2);
}

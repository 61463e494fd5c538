package oracle.xdo.template.mobile.dms.dataset;

import java.util.Date;

import oracle.xdo.template.mobile.dms.common.IData;

/**
 * A named, typed column: a data column of a table or a formula column of a view. Values are
 * read by row; an absent value reads as null (NaN or 0 for the number getters).
 */
public abstract class Column implements IData
{
  public enum COLUMN_TYPE { DATA, FORMULA }

  protected final String mName;
  protected final TYPE mType;
  protected final COLUMN_TYPE mColumnType;

  protected Column(String name, TYPE type, COLUMN_TYPE columnType)
  {
    mName = name;
    mType = type;
    mColumnType = columnType;
  }

  public String getName()
  {
    return mName;
  }

  public TYPE getType()
  {
    return mType;
  }

  public COLUMN_TYPE getColumnType()
  {
    return mColumnType;
  }

  public abstract Object getValue(int row);

  /**
   * Only null and the zero-length string count as empty. A string of spaces is not empty, and
   * neither is NaN.
   */
  public boolean isEmptyOrNull(int row)
  {
    Object v = getValue(row);
    return v == null || (v instanceof String && ((String) v).length() == 0);
  }

  public String getString(int row)
  {
    Object v = getValue(row);
    return v == null ? null : v.toString();
  }

  public double getDoubleValue(int row)
  {
    Object v = getValue(row);
    // A value that is not a Number, such as the text "12", reads as NaN; it is not parsed here.
    return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
  }

  public int getIntValue(int row)
  {
    Object v = getValue(row);
    // Other Number types are narrowed, so a Double 2.7 reads as 2.
    return v instanceof Number ? ((Number) v).intValue() : 0;
  }

  public long getLongValue(int row)
  {
    Object v = getValue(row);
    return v instanceof Number ? ((Number) v).longValue() : 0L;
  }

  public Date getDate(int row)
  {
    Object v = getValue(row);
    return v instanceof Date ? (Date) v : null;
  }
}

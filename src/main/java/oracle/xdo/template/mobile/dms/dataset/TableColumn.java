package oracle.xdo.template.mobile.dms.dataset;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

/**
 * A data column of a table. While the data loads it collects each row's text; commitData then
 * turns the texts into values of the column's type (a text that does not parse is no value).
 * getString gives the text as loaded.
 */
public class TableColumn extends Column
{
  private final StringPool mPool;
  private List<String> mTexts = new ArrayList<String>();
  private Object[] mValues = null;

  public TableColumn(String name, TYPE type, StringPool pool)
  {
    // KEY, UNSUPPORTED and a missing type are all stored as STRING.
    super(name, type == null || type == TYPE.UNSUPPORTED || type == TYPE.KEY ? TYPE.STRING : type,
          COLUMN_TYPE.DATA);
    mPool = pool;
  }

  /** Sets the text of a row; rows never set stay empty. */
  public void setText(int row, String text)
  {
    while (mTexts.size() <= row)
      mTexts.add(null);
    mTexts.set(row, mPool.intern(text));
  }

  /** Ends loading: the column has rowCount rows, each typed. */
  public void commitData(int rowCount)
  {
    while (mTexts.size() < rowCount)
      mTexts.add(null);
    mValues = new Object[rowCount];
    for (int i = 0; i < rowCount; i++)
      mValues[i] = derive(mTexts.get(i));
  }

  /** The value of the column's type that a text stands for, or null. */
  public Object derive(String text)
  {
    if (text == null)
      return null;
    // STRING text is kept untrimmed. Only the other types trim it, and they treat blank text as no
    // value.
    if (mType == TYPE.STRING)
      return text;
    String t = text.trim();
    if (t.length() == 0)
      return null;
    try
    {
      switch (mType)
      {
        // Parsed as a double and truncated, so "2.9" gives 2 and "1e3" gives 1000.
        case INTEGER: return Integer.valueOf((int) Double.parseDouble(t));
        // Plain digits go through Long.valueOf, which keeps digits a double would lose. A decimal
        // point or an exponent goes through double.
        case LONG: return t.indexOf('.') < 0 && t.indexOf('E') < 0 && t.indexOf('e') < 0
          ? Long.valueOf(t) : Long.valueOf((long) Double.parseDouble(t));
        case DOUBLE: return Double.valueOf(t);
        // Any text other than "true" in any case, or "1", is false rather than null.
        case BOOLEAN: return Boolean.valueOf("true".equalsIgnoreCase(t) || "1".equals(t));
        case DATE: return parseDate(t);
        default: return text;
      }
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }

  private static Date parseDate(String t)
  {
    // xsd:date and xsd:dateTime; a space may stand for the T
    if (t.length() > 10 && t.charAt(10) == ' ')
      t = t.substring(0, 10) + 'T' + t.substring(11);
    return DatatypeConverter.parseDateTime(t).getTime();
  }

  public int size()
  {
    return mValues == null ? mTexts.size() : mValues.length;
  }

  public Object getValue(int row)
  {
    if (mValues == null)
      return row < mTexts.size() ? derive(mTexts.get(row)) : null;
    return row < mValues.length ? mValues[row] : null;
  }

  @Override
  public String getString(int row)
  {
    return row < mTexts.size() ? mTexts.get(row) : null;
  }
}

package oracle.xdo.template.online.dms.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.xdo.template.online.dms.common.XDODmsException;
import oracle.xdo.template.online.dms.common.internal.DataTuple;
import oracle.xdo.template.online.dms.common.internal.IDataFieldView;
import oracle.xdo.template.online.dms.dataset.Column;

/**
 * The values of one data field over the rows of a data column: its list of values (LOV), the
 * rows of each value, sorting and the text tests of filters. A path that does not start with "/"
 * is a literal, the same text in every row.
 */
public class DataFieldView implements IDataFieldView
{
  private final String mFieldID;
  private final Column mColumn;
  private final int mRowCount;
  private final TYPE mType;
  private final Locale mLocale;
  private int mFieldIndex;
  private int mSortDirection = 1;

  public DataFieldView(String fieldID, Column column, int rowCount, Locale locale)
  {
    mFieldID = fieldID;
    mColumn = column;
    mRowCount = rowCount;
    mLocale = locale == null ? Locale.getDefault() : locale;
    mFieldIndex = -1;
    // A literal is always of type STRING; only a path reads its type from the column.
    mType = isLiteral() ? TYPE.STRING : column.getType();
  }

  // ---------------------------------------------------------------- DataField

  public String getFieldID()
  {
    return mFieldID;
  }

  public int size()
  {
    return mRowCount;
  }

  public boolean isEmptyOrNull(int row)
  {
    return isLiteral() ? mFieldID.length() == 0 : mColumn.isEmptyOrNull(row);
  }

  public Object getValue(int row)
  {
    // A literal has the same value in every row, and the row is ignored.
    return isLiteral() ? mFieldID : mColumn.getValue(row);
  }

  public String getString(int row)
  {
    return isLiteral() ? mFieldID : mColumn.getString(row);
  }

  public double getDoubleValue(int row)
  {
    return mColumn.getDoubleValue(row);
  }

  public int getIntValue(int row)
  {
    return mColumn.getIntValue(row);
  }

  public long getLongValue(int row)
  {
    return mColumn.getLongValue(row);
  }

  public int getFieldIndex()
  {
    return mFieldIndex;
  }

  public void setFieldIndex(int fieldIndex)
  {
    mFieldIndex = fieldIndex;
  }

  public void setDescendingOrder()
  {
    mSortDirection = -1;
  }

  public int getSortDirection()
  {
    return mSortDirection;
  }

  public boolean isExpression()
  {
    return false;
  }

  /** Empty values come first; then the values' own order, reversed when descending. */
  public int compareRecords(int row1, int row2)
  {
    boolean e1 = isEmptyOrNull(row1), e2 = isEmptyOrNull(row2);
    int v;
    if (e1 || e2)
      v = e1 == e2 ? 0 : (e1 ? -1 : 1);
    else
      v = tuple(row1).compareTo(tuple(row2));
    // The direction multiplies the whole result, so empty values come last when descending.
    return v * mSortDirection;
  }

  // ---------------------------------------------------------------- field views

  public TYPE getDataType()
  {
    return mType;
  }

  public TYPE getType()
  {
    return mType;
  }

  public String getFieldName()
  {
    int slash = mFieldID.lastIndexOf('/');
    // "/DATA/ROW/AMOUNT" gives "AMOUNT"; a name without "/" is returned whole.
    return slash < 0 ? mFieldID : mFieldID.substring(slash + 1);
  }

  public boolean isLiteral()
  {
    return !mFieldID.startsWith("/");
  }

  public String getLiteral()
  {
    return isLiteral() ? mFieldID : null;
  }

  /** The distinct texts of the field, sorted; empty values are left out. */
  public Set<String> getListOfValues()
  {
    Set<String> values = new TreeSet<String>();
    // Sorted in case-sensitive string order.
    for (int i = 0; i < size(); i++)
      if (!isEmptyOrNull(i))
        values.add(getString(i));
    return values;
  }

  public int getNumberOfNulls()
  {
    int n = 0;
    for (int i = 0; i < size(); i++)
      if (isEmptyOrNull(i))
        n++;
    return n;
  }

  /** The distinct values over the rows (all rows when null), in the sort order asked for. */
  public List<DataTuple> getListOfValues(List<Integer> viewIndices, SORT_ORDER sortOrder)
  {
    try
    {
      return new ArrayList<DataTuple>(getOrderedViewIndicesMap(viewIndices, sortOrder).keySet());
    }
    catch (XDODmsException e)
    {
      // Here an ordering failure gives an empty list, not an exception.
      return Collections.emptyList();
    }
  }

  /** The rows of each distinct value, the values in the sort order (first seen first when null). */
  public Map<DataTuple, List<Integer>> getOrderedViewIndicesMap(List<Integer> viewIndices, SORT_ORDER sortOrder)
    throws XDODmsException
  {
    // With no comparator, the TreeMap uses the tuples' own order.
    Map<DataTuple, List<Integer>> ordered = sortOrder == null ? new LinkedHashMap<DataTuple, List<Integer>>()
      : new TreeMap<DataTuple, List<Integer>>(
          sortOrder == SORT_ORDER.DESCENDING ? new DataTuple.ReverseComparator() : null);
    Map<Object, DataTuple> seen = new HashMap<Object, DataTuple>();
    int cnt = viewIndices == null ? size() : viewIndices.size();
    try
    {
      for (int i = 0; i < cnt; i++)
      {
        int row = viewIndices == null ? i : viewIndices.get(i);
        DataTuple key = tuple(row);
        // Rows are grouped by equals and hashCode of the raw value; the map above only orders the
        // groups.
        DataTuple known = seen.get(key.get(0));
        if (known == null)
        {
          seen.put(key.get(0), key);
          ordered.put(key, new ArrayList<Integer>());
          known = key;
        }
        ordered.get(known).add(row);
      }
    }
    catch (RuntimeException e)
    {
      // Any runtime error while reading or comparing values is reported as one XDODmsException for
      // the field.
      throw new XDODmsException("Cannot order the values of " + mFieldID, e);
    }
    // Copying the sorted map into a LinkedHashMap keeps its order as plain insertion order.
    return sortOrder == null ? ordered : new LinkedHashMap<DataTuple, List<Integer>>(ordered);
  }

  /** The rows of each value, in the order the rows come; dates are keyed by their text. */
  public Map<Object, List<Integer>> getLOVsSubIndicesMap(List<Integer> viewIndices) throws XDODmsException
  {
    Map<Object, List<Integer>> map = new HashMap<Object, List<Integer>>();
    int cnt = viewIndices == null ? size() : viewIndices.size();
    for (int i = 0; i < cnt; i++)
    {
      int row = viewIndices == null ? i : viewIndices.get(i);
      // Dates are keyed by their text, so two dates with the same text share one entry.
      Object v = mType == TYPE.DATE ? getString(row) : getValue(row);
      List<Integer> rows = map.get(v);
      if (rows == null)
        map.put(v, rows = new ArrayList<Integer>());
      rows.add(row);
    }
    return map;
  }

  /** A row's value as a one-member tuple; an empty value is its type's null marker. */
  private DataTuple tuple(int row)
  {
    Object v = isEmptyOrNull(row) ? null : getValue(row);
    // An empty value, or text in a non-text field, becomes its type's fixed marker, so all such
    // rows compare equal and share one entry.
    if (v == null || (v instanceof String && mType != TYPE.STRING))
    {
      switch (mType)
      {
        case INTEGER: v = Integer.MIN_VALUE; break;
        case LONG: v = Long.MIN_VALUE; break;
        case DOUBLE: v = Double.MIN_VALUE; break;
        case DATE: v = new Date(Long.MIN_VALUE); break;
        case BOOLEAN: v = Boolean.FALSE; break;
        default: v = ""; break;
      }
    }
    return new DataTuple(v);
  }

  // ---------------------------------------------------------------- filter tests (ignoring case)

  private String lower(int row)
  {
    String s = getString(row);
    // A missing text tests as empty text, lower-cased by the view's locale.
    return s == null ? "" : s.toLowerCase(mLocale);
  }

  public boolean contains(int viewIndex, char[] value, char[] valueLowerCase)
  {
    // valueLowerCase must already be lower-cased; value is not read.
    return lower(viewIndex).contains(new String(valueLowerCase));
  }

  public boolean startsWith(int viewIndex, char[] value, char[] valueLowerCase)
  {
    return lower(viewIndex).startsWith(new String(valueLowerCase));
  }

  public boolean endsWith(int viewIndex, char[] value, char[] valueLowerCase)
  {
    return lower(viewIndex).endsWith(new String(valueLowerCase));
  }
}

/*
 * Computes one field's row values by evaluating a template expression against a map of data field
 * views. Nothing is cached: every getter, the emptiness test, the sort comparison and the list of
 * values each evaluate the expression again through getValue. The row count is fixed when the view
 * is made rather than read from a data view, and the sort direction and field index are plain
 * state set by callers.
 */
package oracle.xdo.template.mobile.dms.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.mobile.dms.common.internal.DataTuple;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IExpressionFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;

/**
 * A field whose row values a template expression computes from the row's data field views (a
 * column such as {SAL} * 12). A value that is no number (NaN) counts as empty.
 */
public class ExpressionFieldView implements IExpressionFieldView
{
  private final String mFieldID;
  private final IValueExpression mExpression;
  private final Map<String, IDataFieldView> mFieldViews;
  /**
   * Row count given at construction; getListOfValues walks rows 0 to mSize-1 when it is given no
   * row list.
   */
  private final int mSize;
  /**
   * Stays -1 until a caller sets it; no code in this class reads it.
   */
  private int mFieldIndex = -1;
  private int mSortDirection = 1;

  public ExpressionFieldView(String fieldID, IValueExpression expression, Map<String, IDataFieldView> fieldViews,
                             int size)
  {
    mFieldID = fieldID;
    mExpression = expression;
    mFieldViews = fieldViews;
    mSize = size;
  }

  /** The row's value; evaluateChildren also evaluates the sub-expressions first. */
  public Object getValue(int row, boolean evaluateChildren)
  {
    // evaluate returns an expression holding the result, so its value is read out; a null result
    // gives a null value.
    IValueExpression v = mExpression.evaluate(mFieldViews, row, evaluateChildren);
    return v == null ? null : v.getValue();
  }

  public Object getValue(int row)
  {
    IValueExpression v = mExpression.evaluate(mFieldViews, row);
    return v == null ? null : v.getValue();
  }

  public boolean isEmptyOrNull(int row)
  {
    Object v = getValue(row);
    // Empty covers null, a Double NaN and the empty string, so an expression that yields NaN sorts
    // and groups like a missing value.
    return v == null || (v instanceof Double && ((Double) v).isNaN()) || "".equals(v);
  }

  public String getString(int row)
  {
    Object v = getValue(row);
    return v == null ? null : v.toString();
  }

  public double getDoubleValue(int row)
  {
    Object v = getValue(row);
    // A value that is not a Number gives NaN here but 0 from getIntValue and getLongValue, so
    // those two cannot tell a text result from a zero.
    return v instanceof Number ? ((Number) v).doubleValue() : Double.NaN;
  }

  public int getIntValue(int row)
  {
    Object v = getValue(row);
    return v instanceof Number ? ((Number) v).intValue() : 0;
  }

  public long getLongValue(int row)
  {
    Object v = getValue(row);
    return v instanceof Number ? ((Number) v).longValue() : 0L;
  }

  public String getFieldID()
  {
    return mFieldID;
  }

  public int size()
  {
    return mSize;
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
    return true;
  }

  public int compareRecords(int row1, int row2)
  {
    boolean e1 = isEmptyOrNull(row1), e2 = isEmptyOrNull(row2);
    int v;
    // Ascending, an empty row sorts before any value (-1 for empty against 5); multiplying by a
    // direction of -1 makes that 1, so empties go last.
    if (e1 || e2)
      v = e1 == e2 ? 0 : (e1 ? -1 : 1);
    else
      v = tuple(row1).compareTo(tuple(row2));
    return v * mSortDirection;
  }

  public TYPE getResultType()
  {
    return mExpression.getResultType();
  }

  public FUNC_TYPE getFunctorType()
  {
    return mExpression.getFunctorType();
  }

  public boolean isPositional()
  {
    return mExpression.isPositional();
  }

  public TYPE getDataType()
  {
    return getResultType();
  }

  /** The distinct values over the rows (all when null), in the sort order (first seen first when null). */
  public List<DataTuple> getListOfValues(List<Integer> viewIndices, SORT_ORDER sortOrder)
  {
    // A TreeMap with a null comparator uses DataTuple's natural order; descending swaps in the
    // reverse comparator.
    Map<DataTuple, Boolean> ordered = sortOrder == null ? new LinkedHashMap<DataTuple, Boolean>()
      : new TreeMap<DataTuple, Boolean>(sortOrder == SORT_ORDER.DESCENDING ? new DataTuple.ReverseComparator() : null);
    Map<Object, Boolean> seen = new HashMap<Object, Boolean>();
    int cnt = viewIndices == null ? mSize : viewIndices.size();
    for (int i = 0; i < cnt; i++)
    {
      DataTuple t = tuple(viewIndices == null ? i : viewIndices.get(i));
      // Distinctness is decided on the tuple's single member through HashMap equality; put returns
      // null only the first time, so the first row's tuple is the one kept.
      if (seen.put(t.get(0), Boolean.TRUE) == null)
        ordered.put(t, Boolean.TRUE);
    }
    return new ArrayList<DataTuple>(ordered.keySet());
  }

  /** A row's value as a one-member tuple; an empty value is its type's null marker. */
  private DataTuple tuple(int row)
  {
    // Empty rows become their result type's marker, so all of them share one entry in the list of
    // values and sort as that marker.
    Object v = isEmptyOrNull(row) ? null : getValue(row);
    if (v == null)
    {
      // A missing result type is handled as STRING, and any type without its own case, such as
      // BOOLEAN, also gets the empty string as its marker.
      switch (getResultType() == null ? TYPE.STRING : getResultType())
      {
        case INTEGER: v = Integer.MIN_VALUE; break;
        case LONG: v = Long.MIN_VALUE; break;
        case DOUBLE: v = Double.MIN_VALUE; break;
        case DATE: v = new Date(Long.MIN_VALUE); break;
        default: v = ""; break;
      }
    }
    return new DataTuple(v);
  }
}

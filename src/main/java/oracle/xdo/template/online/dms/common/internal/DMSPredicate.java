/*
 * Decides whether one value, or one row of bound data fields, meets a template filter condition.
 * The constructor keeps the first value and an optional second value, and it precomputes the first
 * value as plain and lower-cased char arrays. Rows are tested in one of two ways: with evaluateAt,
 * after setDataFieldView and set2ndDataFieldView have bound the fields, or with evaluate(index,
 * map), which looks the fields up by ID. Both paths end in evaluateRow, which takes one of four
 * routes: positional, field-to-field, the view's own text tests, or the generic test. test handles
 * the null operators first, then the case-blind text operators, and finally the order comparisons
 * done by compare.
 */
package oracle.xdo.template.online.dms.common.internal;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.bind.DatatypeConverter;

import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.IPredicate;
import oracle.xdo.template.online.dms.formula.DataField;
import oracle.xdo.template.online.dms.util.DMSXmlUtil;

/**
 * A condition of a template on one data field: field OPERATOR value(s). A value that is a field
 * path (starting with "/") compares with that second field in the same row. Text compares
 * ignoring surrounding blanks; numbers and dates compare by value. A field "position()" under a
 * context path makes the condition positional (it tests the row's position in its group).
 */
public class DMSPredicate implements IPredicate, IData
{
  /** The operator names of the layout to operators. */
  public static final Map<String, OPERATOR> OPERATOR_MAP;

  static
  {
    Map<String, OPERATOR> m = new HashMap<String, OPERATOR>();
    m.put("equal", OPERATOR.EQUAL);
    m.put("not_equal", OPERATOR.NOT_EQUAL);
    m.put("less", OPERATOR.LESS);
    m.put("greater", OPERATOR.GREATER);
    m.put("less_or_equal", OPERATOR.LESS_OR_EQUAL);
    m.put("greater_or_equal", OPERATOR.GREATER_OR_EQUAL);
    m.put("between", OPERATOR.BETWEEN);
    m.put("not_between", OPERATOR.NOT_BETWEEN);
    m.put("contains", OPERATOR.CONTAINS);
    m.put("not_contains", OPERATOR.NOT_CONTAINS);
    m.put("begins_with", OPERATOR.BEGINS_WITH);
    m.put("ends_with", OPERATOR.ENDS_WITH);
    m.put("null", OPERATOR.IS_NULL);
    m.put("not_null", OPERATOR.IS_NOT_NULL);
    // The map is wrapped read-only, so other code can only look names up; an unknown name gets
    // null from get.
    OPERATOR_MAP = Collections.unmodifiableMap(m);
  }

  private static final String POSITION = "position()";

  private final BusinessContext mBusinessContext;
  private final String mFieldID;
  private final TYPE mType;
  private final OPERATOR mOperator;
  private final String mValue;
  private final String mSecondValue;
  private String mSecondFieldID = null;
  private final char[] mValueChars;
  private final char[] mValueLowerChars;
  private DataField mDataField = null;
  private DataField m2ndDataField = null;
  private int mViewFieldIndex = -1;

  public DMSPredicate(BusinessContext businessContext, String fieldID, TYPE type, OPERATOR operator, String[] values)
  {
    mBusinessContext = businessContext;
    mFieldID = fieldID;
    // A null type falls back to STRING, so values then compare as trimmed text.
    mType = type != null ? type : TYPE.STRING;
    mOperator = operator;
    // With null or empty values, mValue becomes "", so later string calls never meet null; values
    // past the second are ignored.
    mValue = values != null && values.length > 0 ? values[0] : "";
    mSecondValue = values != null && values.length > 1 ? values[1] : null;
    // a value naming a field compares with that field
    if (mValue.startsWith("/"))
      mSecondFieldID = mValue;
    mValueChars = mValue.toCharArray();
    // Lower-cased with the context's locale, or the default locale when there is no context; both
    // arrays feed the IDataFieldView text tests.
    mValueLowerChars = mValue.toLowerCase(locale()).toCharArray();
  }

  private Locale locale()
  {
    return mBusinessContext != null ? mBusinessContext.getLocale() : Locale.getDefault();
  }

  public BusinessContext getBusinessContext()
  {
    return mBusinessContext;
  }

  public String getValue()
  {
    return mValue;
  }

  public String getSecondValue()
  {
    return mSecondValue;
  }

  public TYPE getType()
  {
    return mType;
  }

  public OPERATOR getOperator()
  {
    return mOperator;
  }

  public char[] getValueInCharArray()
  {
    return mValueChars;
  }

  public char[] getValueInLowerCaseCharArray()
  {
    return mValueLowerChars;
  }

  public boolean isValueEmpty()
  {
    // A value of only blanks, such as "  ", counts as empty.
    return mValue.trim().length() == 0;
  }

  public String getFieldID()
  {
    return mFieldID;
  }

  public String getSecondFieldID()
  {
    return mSecondFieldID;
  }

  public boolean isPositional()
  {
    // A field ID such as /ROWSET/ROW/position() makes the condition positional; its context comes
    // from DMSXmlUtil.parent of that ID.
    return mFieldID != null && mFieldID.endsWith(POSITION);
  }

  public String getPositionalContext()
  {
    return isPositional() ? DMSXmlUtil.parent(mFieldID) : null;
  }

  public Set<String> getUsedDataFields()
  {
    Set<String> used = new TreeSet<String>();
    // The positional pseudo-field is not a data field, so it is left out; the TreeSet sorts the
    // IDs and drops a second field equal to the first.
    if (mFieldID != null && !isPositional())
      used.add(mFieldID);
    if (mSecondFieldID != null)
      used.add(mSecondFieldID);
    return used;
  }

  public int getViewFieldIndex()
  {
    return mViewFieldIndex;
  }

  public void setViewFieldIndex(int viewFieldIndex)
  {
    mViewFieldIndex = viewFieldIndex;
  }

  public void setDataFieldView(DataField dataField)
  {
    mDataField = dataField;
  }

  public void set2ndDataFieldView(DataField dataField)
  {
    m2ndDataField = dataField;
  }

  // ---------------------------------------------------------------- tests on one value

  /** The order of a value against a comparison value: numbers and dates by value, text as text. */
  private int compare(Object v, String than)
  {
    if (v instanceof Number)
      return Double.compare(((Number) v).doubleValue(), Double.parseDouble(than.trim()));
    if (v instanceof Date)
      return ((Date) v).compareTo(DatatypeConverter.parseDateTime(than.trim()).getTime());
    // Any other value compares as trimmed, case-sensitive text, so "10" sorts before "9".
    return v.toString().trim().compareTo(than.trim());
  }

  private boolean test(Object v, String than, String second)
  {
    // A null value or a blank string both count as null for every operator.
    boolean isNull = v == null || (v instanceof String && ((String) v).trim().isEmpty());
    switch (mOperator)
    {
      case IS_NULL: return isNull;
      case IS_NOT_NULL: return !isNull;
      default: break;
    }
    if (isNull)
      return mOperator == OPERATOR.NOT_EQUAL || mOperator == OPERATOR.NOT_CONTAINS || mOperator == OPERATOR.NOT_BETWEEN;
    // Both sides are lower-cased in the same locale, so the text operators ignore case; a Double 5
    // reads as "5.0" here.
    String text = v.toString().toLowerCase(locale());
    String lower = than.toLowerCase(locale());
    switch (mOperator)
    {
      case CONTAINS: return text.contains(lower);
      case NOT_CONTAINS: return !text.contains(lower);
      case BEGINS_WITH: return text.startsWith(lower);
      case ENDS_WITH: return text.endsWith(lower);
      default: break;
    }
    int c = compare(v, than);
    switch (mOperator)
    {
      case EQUAL: return c == 0;
      case NOT_EQUAL: return c != 0;
      case LESS: return c < 0;
      case GREATER: return c > 0;
      case LESS_OR_EQUAL: return c <= 0;
      case GREATER_OR_EQUAL: return c >= 0;
      // Both ends are inclusive: for 5 between "1" and "5", c is 1 and compare(5, "5") is 0, so
      // the result is true. A missing second value fails BETWEEN and passes NOT_BETWEEN.
      case BETWEEN: return c >= 0 && second != null && compare(v, second) <= 0;
      case NOT_BETWEEN: return !(c >= 0 && second != null && compare(v, second) <= 0);
      default: return false;
    }
  }

  public boolean evaluate(String v)
  {
    return test(v, mValue, mSecondValue);
  }

  public boolean evaluate(double v)
  {
    // The primitive is boxed into a Number, so compare takes its numeric branch.
    return test(v, mValue, mSecondValue);
  }

  public boolean evaluate(int v)
  {
    return test(v, mValue, mSecondValue);
  }

  public boolean evaluate(long v)
  {
    return test(v, mValue, mSecondValue);
  }

  public boolean evaluate(short v)
  {
    return test(v, mValue, mSecondValue);
  }

  public boolean evaluate(Date v)
  {
    return test(v, mValue, mSecondValue);
  }

  // ---------------------------------------------------------------- tests on a row

  private Object valueAt(DataField df, int row)
  {
    // An empty cell or an unbound field yields null, which test treats as a null value.
    if (df == null || df.isEmptyOrNull(row))
      return null;
    switch (mType)
    {
      case DOUBLE: return df.getDoubleValue(row);
      case INTEGER: return df.getIntValue(row);
      case LONG: return df.getLongValue(row);
      case DATE:
      {
        Object v = df.getValue(row);
        // A date field may hold a Date or text; the text is parsed as an xsd:dateTime.
        return v instanceof Date ? v : DatatypeConverter.parseDateTime(df.getString(row)).getTime();
      }
      default: return df.getString(row);
    }
  }

  /** Tests a row of the fields bound with setDataFieldView (and set2ndDataFieldView). */
  public boolean evaluateAt(int rowIndex)
  {
    return evaluateRow(rowIndex, mDataField, m2ndDataField);
  }

  /**
   * Tests a row of the given fields, found by their IDs; a missing field lets the row pass, except
   * for a positional condition, which needs no field.
   */
  public boolean evaluate(int index, Map<String, ? extends DataField> dataFields)
  {
    DataField df = dataFields.get(mFieldID);
    if (df == null && !isPositional())
      return true;
    return evaluateRow(index, df, mSecondFieldID != null ? dataFields.get(mSecondFieldID) : null);
  }

  private boolean evaluateRow(int row, DataField df, DataField second)
  {
    if (isPositional())
      return evaluate(row + 1);
    if (mSecondFieldID != null && second != null)
    {
      // The second field's value in the same row becomes the comparison text.
      Object other = valueAt(second, row);
      Object v = valueAt(df, row);
      // When the other field is empty, this value becomes text and compares with "" as text. A
      // Date in the other field is printed as an xsd:dateTime so compare can parse it back.
      return test(other == null && v != null ? v.toString() : v, other == null ? "" : (other instanceof Date
        ? DatatypeConverter.printDateTime(calendar((Date) other)) : other.toString()), null);
    }
    // The view's own tests use the precomputed arrays; empty rows skip them and fall to test,
    // where the null rules apply.
    if (df instanceof IDataFieldView && !df.isEmptyOrNull(row))
    {
      IDataFieldView view = (IDataFieldView) df;
      switch (mOperator)
      {
        case CONTAINS: return view.contains(row, mValueChars, mValueLowerChars);
        case NOT_CONTAINS: return !view.contains(row, mValueChars, mValueLowerChars);
        case BEGINS_WITH: return view.startsWith(row, mValueChars, mValueLowerChars);
        case ENDS_WITH: return view.endsWith(row, mValueChars, mValueLowerChars);
        default: break;
      }
    }
    return test(valueAt(df, row), mValue, mSecondValue);
  }

  private static java.util.Calendar calendar(Date d)
  {
    // Calendar.getInstance uses the default time zone, so the printed dateTime carries that zone's
    // offset.
    java.util.Calendar c = java.util.Calendar.getInstance();
    c.setTime(d);
    return c;
  }
}

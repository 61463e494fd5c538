package oracle.xdo.template.eft.func;

/**
 * One operand or operator of a parsed eText (SQL-like) expression: its text and its kind.
 * Kinds: 23 number literal, 34 string literal, 2000 and 8000 data column (element name or path),
 * 4000 logic operator (SqlExpLogic), 6000 XSL variable, 7000 count target. The subtype tells the
 * special operand forms apart (e.g. 100/200/300 the null handling of EVALUATE, 500 a sequence
 * used without its start block).
 */
public class SqlExpComponent
{
  protected String  _component;
  protected int     _kind;
  /**
   * 0 for an ordinary operand.
   */
  protected int     _subtype = 0;
  protected boolean _dateType = false;
  protected boolean _dateInNumberType = false;
  protected String  _aggregateColumn = null;

  public SqlExpComponent(String component, int type)
  {
    _component = component;
    _kind = type;
  }

  public SqlExpComponent(String component, int type, int subtype)
  {
    this(component, type);
    _subtype = subtype;
  }

  public String getComponent()
  {
    return _component;
  }

  public int getType()
  {
    return _kind;
  }

  public int getSubType()
  {
    return _subtype;
  }

  /**
   * True when the operand holds a date (the result of a date function or a date column).
   */
  public boolean isDateType()
  {
    // A date held as milliseconds counts as a date, so this is true when either flag is set.
    return _dateType || _dateInNumberType;
  }

  /**
   * True when the operand holds a date as milliseconds; its value is then read through
   * millis_to_date.
   */
  public boolean isDateInNumberType()
  {
    return _dateInNumberType;
  }

  public void setDateType(boolean dateType)
  {
    _dateType = dateType;
  }

  public void setDateInNumberType(boolean dateInNumber)
  {
    _dateInNumberType = dateInNumber;
  }

  /**
   * The component itself when the operand is the result of an aggregate function (its value is
   * kept in a global variable and not read again), else null.
   */
  public String getAggregateColumn()
  {
    return _aggregateColumn;
  }

  public void setAggregateColumn(boolean aggregate)
  {
    // Keeps the component text. Passing false clears it, so getAggregateColumn returns null again.
    _aggregateColumn = aggregate ? _component : null;
  }

  public String toString()
  {
    // Example: "(23,0): 42" for the number literal 42.
    return "(" + _kind + "," + _subtype + "): " + _component;
  }
}

package oracle.xdo.common.formula2;

import java.math.BigDecimal;
import java.util.Date;

/**
 * An immutable value of the formula language: a number (held as BigDecimal), a string, a boolean
 * or a date, each of which may be null.
 */
public final class FPData
{
  /** Type codes; 0 stands for "any type" where a type is expected. */
  public static final int TYPE_ANY = 0;
  public static final int TYPE_NUMERIC = 1;
  public static final int TYPE_STRING = 2;
  public static final int TYPE_BOOLEAN = 3;
  public static final int TYPE_DATE = 4;

  public static final FPData NULL_NUMERIC = new FPData(TYPE_NUMERIC, null);
  public static final FPData NULL_STRING = new FPData(TYPE_STRING, null);
  public static final FPData NULL_BOOLEAN = new FPData(TYPE_BOOLEAN, null);
  public static final FPData NULL_DATE = new FPData(TYPE_DATE, null);
  public static final FPData TRUE = new FPData(TYPE_BOOLEAN, Boolean.TRUE);
  public static final FPData FALSE = new FPData(TYPE_BOOLEAN, Boolean.FALSE);

  private final int mType;
  private final Object mValue;

  private FPData(int type, Object value)
  {
    mType = type;
    mValue = value;
  }

  /**
   * A string that reads as a number (see checkIsNumber) becomes a number, anything else a string;
   * null gives NULL_STRING.
   */
  public static FPData createFromString(String s)
  {
    if (s == null)
      return NULL_STRING;
    if (checkIsNumber(s) != 0)
      return new FPData(TYPE_NUMERIC, new BigDecimal(s.charAt(0) == '+' ? s.substring(1) : s));
    return new FPData(TYPE_STRING, s);
  }

  /** A string value kept as it is, even when it reads as a number. */
  public static FPData createString(String s)
  {
    return s == null ? NULL_STRING : new FPData(TYPE_STRING, s);
  }

  public static FPData createFromNumber(Number n)
  {
    if (n == null)
      return NULL_NUMERIC;
    if (n instanceof BigDecimal)
      return new FPData(TYPE_NUMERIC, n);
    // NaN and infinities have no BigDecimal form and become null. valueOf goes through the decimal
    // text, so 0.1 stays 0.1. A Float widens first, so 0.1f gives 0.10000000149011612.
    if (n instanceof Double || n instanceof Float)
    {
      double d = n.doubleValue();
      if (Double.isNaN(d) || Double.isInfinite(d))
        return NULL_NUMERIC;
      return new FPData(TYPE_NUMERIC, BigDecimal.valueOf(d));
    }
    // Other Number types are read with longValue.
    return new FPData(TYPE_NUMERIC, BigDecimal.valueOf(n.longValue()));
  }

  public static FPData createFromBoolean(Boolean b)
  {
    if (b == null)
      return NULL_BOOLEAN;
    // Shared instances: every true value is TRUE.
    return b.booleanValue() ? TRUE : FALSE;
  }

  public static FPData createFromDate(Date d)
  {
    // Copied so that later changes to the caller's Date do not show here.
    return d == null ? NULL_DATE : new FPData(TYPE_DATE, new Date(d.getTime()));
  }

  /**
   * Tells whether s is a plain decimal number: an optional sign, digits with at most one '.', and
   * an optional exponent. Returns 0 when it is not, 1 for an integer, 2 for a number with a
   * fraction or an exponent. Spaces are not allowed.
   */
  public static int checkIsNumber(String s)
  {
    if (s == null)
      return 0;
    int n = s.length();
    int i = 0;
    // Examples: "12" gives 1; "-0.5", "1e3" and ".5" give 2; "1e", " 1", "." and "1.2.3" give 0.
    if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
      i++;
    int digits = 0;
    boolean fraction = false;
    for (; i < n; i++)
    {
      char ch = s.charAt(i);
      if (ch >= '0' && ch <= '9')
        digits++;
      else if (ch == '.' && !fraction)
        fraction = true;
      else
        break;
    }
    if (digits == 0)
      return 0;
    // An exponent needs at least one digit and always counts as a fraction.
    if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E'))
    {
      i++;
      if (i < n && (s.charAt(i) == '+' || s.charAt(i) == '-'))
        i++;
      int expDigits = 0;
      for (; i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++)
        expDigits++;
      if (expDigits == 0)
        return 0;
      fraction = true;
    }
    if (i != n)
      return 0;
    return fraction ? 2 : 1;
  }

  public boolean isNull()
  {
    return mValue == null;
  }

  public int getType()
  {
    return mType;
  }

  /** The held value: BigDecimal, String, Boolean, Date or null. */
  public Object getValue()
  {
    return mValue;
  }

  /** The number as a long, fraction dropped; 0 for null. */
  public long getValueAsLong()
  {
    BigDecimal bd = getValueAsBigDecimal();
    // longValue drops the fraction toward zero: -2.7 gives -2.
    return bd == null ? 0L : bd.longValue();
  }

  public double getValueAsDouble()
  {
    BigDecimal bd = getValueAsBigDecimal();
    return bd == null ? 0.0 : bd.doubleValue();
  }

  /**
   * The number, or null when the value is null or is not a number; a numeric string is read as a
   * number.
   */
  public BigDecimal getValueAsBigDecimal()
  {
    if (mValue instanceof BigDecimal)
      return (BigDecimal) mValue;
    // A numeric string is parsed again on each call: "007" gives 7.
    if (mValue instanceof String && checkIsNumber((String) mValue) != 0)
      return (BigDecimal) createFromString((String) mValue).mValue;
    return null;
  }

  /** The value as text (numbers without trailing zeros); null stays null. */
  public String getValueAsString()
  {
    if (mValue == null)
      return null;
    if (mValue instanceof BigDecimal)
    {
      BigDecimal bd = (BigDecimal) mValue;
      // Zero gives "0" whatever its scale.
      if (bd.signum() == 0)
        return "0";
      // Plain text without an exponent: 1.50 gives "1.5" and 1E+3 gives "1000".
      return bd.stripTrailingZeros().toPlainString();
    }
    return mValue.toString();
  }

  /** The boolean, or null when the value is null or not a boolean ("true"/"false" are read). */
  public Boolean getValueAsBoolean()
  {
    if (mValue instanceof Boolean)
      return (Boolean) mValue;
    if (mValue instanceof String)
    {
      // Case-insensitive: "TRUE" and "False" are read too.
      if ("true".equalsIgnoreCase((String) mValue))
        return Boolean.TRUE;
      if ("false".equalsIgnoreCase((String) mValue))
        return Boolean.FALSE;
    }
    return null;
  }

  public Date getValueAsDate()
  {
    return (mValue instanceof Date) ? (Date) mValue : null;
  }

  public static String typeName(int type)
  {
    switch (type)
    {
      case TYPE_NUMERIC: return "number";
      case TYPE_STRING: return "string";
      case TYPE_BOOLEAN: return "boolean";
      case TYPE_DATE: return "date";
      default: return "any";
    }
  }

  @Override
  public String toString()
  {
    return mValue == null ? "null" : getValueAsString();
  }
}

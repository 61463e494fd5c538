/*
 * Maps function-name tokens to categories through static tables built once at class load, and
 * builds the function objects that evaluate each family, every nested class switching on mType
 * inside evaluate. The locale and time zone are fixed at construction, and each date function gets
 * its own Calendar in them. isNullValue is shared by the aggregation code, which uses it to treat
 * typed blank markers as missing before counting. Each create method returns a new object, so no
 * evaluation state is shared between two calls of the same function in a formula.
 */
package oracle.xdo.template.mobile.dms.formula.function;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Function.CATEGORY;
import oracle.xdo.template.mobile.dms.formula.Token.TYPE;
import oracle.xdo.template.mobile.dms.formula.impl.EvaluationContextImpl;
import oracle.xdo.template.mobile.dms.formula.util.EvaluationException;
import oracle.xdo.template.mobile.dms.formula.util.InvalidArgumentException;

/**
 * The formula functions: tells the category of each function name and creates the function
 * objects that evaluate them, in the locale and time zone of the formulas.
 */
public class FunctionLibrary
{
  /**
   * Filled only by the static block and read by getFunctionCategory; because put overwrites,
   * listing a type in two put calls leaves it in the later category.
   */
  private static final Map<TYPE, CATEGORY> sCategories = new EnumMap<TYPE, CATEGORY>(TYPE.class);
  /**
   * The six running forms, which are also filed under ANALYTIC; once a grid is bound,
   * AggregateFunction.evaluate dispatches them to compute methods that rewrite the grid instead of
   * folding rows into one value.
   */
  private static final Set<TYPE> sRunningAggregates =
    EnumSet.of(TYPE.RSUM, TYPE.RCOUNT, TYPE.RMAX, TYPE.RMIN, TYPE.MAVG, TYPE.MSUM);
  /**
   * The remaining seven ANALYTIC types, the ones the Analytic class evaluates.
   */
  private static final Set<TYPE> sAnalytics =
    EnumSet.of(TYPE.RANK, TYPE.PERCENT_RANK, TYPE.TOPN, TYPE.BOTTOMN, TYPE.BUCKET, TYPE.WIDTH_BUCKET, TYPE.NTILE);
  /**
   * Functions whose evaluate branch reads no argument: Logical returns TRUE or FALSE, DateFn
   * builds the current time, and Information returns ROWID before it touches argument 0.
   */
  private static final Set<TYPE> sNoArguments =
    EnumSet.of(TYPE.TRUE, TYPE.FALSE, TYPE.CURRENT_DATE, TYPE.CURRENT_DATETIME, TYPE.ROWID);

  private static void put(CATEGORY cat, TYPE... types)
  {
    for (TYPE t : types)
      sCategories.put(t, cat);
  }

  /**
   * Runs once when the class loads, so every lookup sees the full table.
   */
  static
  {
    put(CATEGORY.MATH, TYPE.ABS, TYPE.POWER, TYPE.FLOOR, TYPE.CEILING, TYPE.ROUND, TYPE.ROUNDUP, TYPE.ROUNDDOWN,
        TYPE.TRUNCATE, TYPE.TRUNC, TYPE.LOG, TYPE.LOG10, TYPE.MOD, TYPE.SQRT, TYPE.EXP);
    put(CATEGORY.AGGREGATION, TYPE.SUM, TYPE.COUNT, TYPE.MAX, TYPE.MIN, TYPE.AVG, TYPE.COUNTD, TYPE.FIRST, TYPE.LAST);
    put(CATEGORY.ANALYTIC, TYPE.RSUM, TYPE.RCOUNT, TYPE.RMAX, TYPE.RMIN, TYPE.MAVG, TYPE.MSUM, TYPE.RANK,
        TYPE.PERCENT_RANK, TYPE.TOPN, TYPE.BOTTOMN, TYPE.BUCKET, TYPE.WIDTH_BUCKET, TYPE.NTILE);
    put(CATEGORY.TEXT, TYPE.LENGTH, TYPE.CONCAT, TYPE.LEFT, TYPE.RIGHT, TYPE.MID, TYPE.UPPER, TYPE.LOWER,
        TYPE.CONTAINS, TYPE.BEGINS, TYPE.ENDS, TYPE.REPLACE, TYPE.TRIM, TYPE.RTRIM, TYPE.LTRIM, TYPE.SUBSTITUTE,
        TYPE.SUBSTR, TYPE.SUBSTRING, TYPE.INSERT, TYPE.POSITION, TYPE.LOCATE, TYPE.CHAR_LENGTH, TYPE.REPEAT,
        TYPE.REPT, TYPE.LOCATEN, TYPE.NOT_CONTAIN, TYPE.NOT_BLANK);
    put(CATEGORY.DATE, TYPE.DATE, TYPE.DATEVALUE, TYPE.CURRENT_DATETIME, TYPE.CURRENT_DATE, TYPE.HOUR, TYPE.MINUTE,
        TYPE.DAYOFWEEK, TYPE.DAYOFMONTH, TYPE.DAYOFYEAR, TYPE.WEEK_OF_YEAR, TYPE.MONTH, TYPE.YEAR, TYPE.DATEADD,
        TYPE.DAYS, TYPE.DAYNAME, TYPE.MONTHNAME, TYPE.DAYNAME_SHORT, TYPE.MONTHNAME_SHORT, TYPE.YEARADD,
        TYPE.MONTHADD, TYPE.WEEKADD, TYPE.HOURADD, TYPE.MINUTEADD);
    put(CATEGORY.LOGICAL, TYPE.AND, TYPE.OR, TYPE.NOT, TYPE.CASE, TYPE.IF, TYPE.TRUE, TYPE.FALSE, TYPE.IFBLANK);
    put(CATEGORY.INFORMATION, TYPE.ISBLANK, TYPE.ISNUMBER, TYPE.ISTEXT, TYPE.ISLOGICAL, TYPE.ISDATE, TYPE.T,
        TYPE.N, TYPE.ROWID);
  }

  private final Locale mLocale;
  private final TimeZone mTimeZone;

  public FunctionLibrary(Locale locale, TimeZone timeZone)
  {
    // Null falls back to the JVM default read at this moment; a later change of the default does
    // not reach an existing library.
    mLocale = locale != null ? locale : Locale.getDefault();
    mTimeZone = timeZone != null ? timeZone : TimeZone.getDefault();
  }

  public Locale getLocale()
  {
    return mLocale;
  }

  public TimeZone getTimeZone()
  {
    return mTimeZone;
  }

  public CATEGORY getFunctionCategory(String name)
  {
    try
    {
      // TYPE.valueOf needs the exact enum constant name, so an unknown name lands in the catch and
      // gives null, as does a known type that no put call listed.
      return sCategories.get(TYPE.valueOf(name));
    }
    catch (IllegalArgumentException e)
    {
      return null;
    }
  }

  public static boolean isRunningAggregate(TYPE type)
  {
    return sRunningAggregates.contains(type);
  }

  public boolean isAnalytic(TYPE type)
  {
    return sAnalytics.contains(type);
  }

  public static boolean isNoArgumentFunction(TYPE type)
  {
    return sNoArguments.contains(type);
  }

  /**
   * Null is null, and so are the typed null markers the data columns use for blank cells.
   */
  public static boolean isNullValue(Object value)
  {
    // Besides plain null, a Double is blank when it equals DOUBLE_NULL or is NaN, and an Integer,
    // Long, Date (by millisecond value) or Byte when it equals its typed marker; every other type,
    // strings included, is never blank here.
    if (value == null)
      return true;
    if (value instanceof Double)
      return ((Double) value).doubleValue() == ExpressionContext.DOUBLE_NULL || ((Double) value).isNaN();
    if (value instanceof Integer)
      return ((Integer) value).intValue() == ExpressionContext.INT_NULL;
    if (value instanceof Long)
      return ((Long) value).longValue() == ExpressionContext.LONG_NULL;
    if (value instanceof Date)
      return ((Date) value).getTime() == ExpressionContext.DATE_NULL.getTime();
    if (value instanceof Byte)
      return ((Byte) value).byteValue() == ExpressionContext.BOOLEAN_NULL.byteValue();
    return false;
  }

  public MathFunction createMathFunction(TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new Math(type, args, ctx);
  }

  public AggregateFunction createAggregateFunction(TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new Aggregate(type, args, ctx);
  }

  public AnalyticFunction createAnalyticFunction(TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new Analytic(type, args, ctx);
  }

  public BaseFunction createTextFunction(TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new TextFunction(type, args, ctx);
  }

  public DateFunction createDateFunction(TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    // A fresh Calendar per function, because DateFn mutates it with setTime, set and add on every
    // call.
    return new DateFn(type, Calendar.getInstance(mTimeZone, mLocale), args, ctx, mLocale);
  }

  public LogicalFunction createLogicalFunction(TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new Logical(type, args, ctx);
  }

  public InformationFunction createInformationFunction(TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new Information(type, args, ctx);
  }

  /** ABS, POWER, FLOOR, CEILING, the roundings, LOG, LOG10, MOD, SQRT and EXP. */
  static class Math extends MathFunction
  {
    Math(TYPE type, List<Expression> args, EvaluationContext ctx) throws InvalidArgumentException
    {
      super(type, args, ctx);
    }

    @Override
    public double evaluate(double... args)
    {
      // Scalar path; args must hold at least one value, and POWER and MOD fall back to 1 when
      // their second is missing.
      double a = args[0];
      switch (mType)
      {
        case ABS: return java.lang.Math.abs(a);
        case FLOOR: return java.lang.Math.floor(a);
        case CEILING: return java.lang.Math.ceil(a);
        case LOG: return java.lang.Math.log(a);
        case LOG10: return java.lang.Math.log10(a);
        case SQRT: return java.lang.Math.sqrt(a);
        case EXP: return java.lang.Math.exp(a);
        case POWER: return java.lang.Math.pow(a, args.length > 1 ? args[1] : 1);
        case MOD:
          // the result takes the sign of the divisor
          double d = args.length > 1 ? args[1] : 1;
          return a - d * java.lang.Math.floor(a / d);
        default: return a;
      }
    }

    @Override
    public Object evaluate() throws FormulaException
    {
      // The rounding types go through round with a BigDecimal mode: HALF_UP takes 2.5 to 3 and
      // -2.5 to -3 at zero places, UP moves away from zero and DOWN toward zero, so TRUNC of -2.9
      // is -2.
      switch (mType)
      {
        case ROUND: return round(BigDecimal.ROUND_HALF_UP);
        case ROUNDUP: return round(BigDecimal.ROUND_UP);
        case ROUNDDOWN:
        case TRUNC:
        case TRUNCATE: return round(BigDecimal.ROUND_DOWN);
        default: return super.evaluate();
      }
    }
  }

  /** SUM, COUNT, MAX, MIN, AVG, COUNTD, FIRST, LAST and the running forms of them. */
  static class Aggregate extends AggregateFunction
  {
    /**
     * Running total behind AVG and MAVG, kept apart from mDoubleValue, which holds the mean; both
     * it and mDistinct are reset by initialize, which clear runs before each scan.
     */
    private double mSum = 0;
    private Set<Object> mDistinct = new HashSet<Object>();

    Aggregate(TYPE type, List<Expression> args, EvaluationContext ctx) throws InvalidArgumentException
    {
      super(type, args, ctx);
    }

    @Override
    void initialize()
    {
      // _initialize resets the count, flag and value shared with the base class; the fields of
      // this subclass are reset here.
      _initialize();
      mSum = 0;
      mDistinct.clear();
    }

    @Override
    public void increment(Object value)
    {
      // Typed markers and empty strings become null so that, with nulls ignored as by default,
      // preIncrement skips them without counting. With setIgnoreNull(false) they raise mCount but
      // return before the value changes, so AVG over 4, blank, 6 gives 10 / 3.
      if (isNullValue(value) || "".equals(value))
        value = null;
      if (!preIncrement(value) || value == null)
        return;
      switch (mType)
      {
        case COUNT:
        case RCOUNT:
          // preIncrement has already raised mCount, so COUNT counts any non-blank value whatever
          // its type.
          mDoubleValue = mCount;
          return;
        case COUNTD:
          // HashSet equality decides distinctness, so Integer 1 and Double 1.0 count as two
          // values.
          mDistinct.add(value);
          mDoubleValue = mDistinct.size();
          return;
        default:
          break;
      }
      // A non-numeric value has already been counted in mCount, so for AVG it still enlarges the
      // divisor.
      if (!(value instanceof Number))
        return;
      double v = ((Number) value).doubleValue();
      switch (mType)
      {
        case MAX:
        case RMAX:
          // The first counted value seeds the result instead of comparing with the initial 0, so
          // MAX over -5 and -2 gives -2, not 0.
          mDoubleValue = (mCount == 1) ? v : java.lang.Math.max(mDoubleValue, v);
          break;
        case MIN:
        case RMIN:
          mDoubleValue = (mCount == 1) ? v : java.lang.Math.min(mDoubleValue, v);
          break;
        case AVG:
        case MAVG:
          mSum += v;
          // Values 2, 4, 9 give sums 2, 6, 15 over counts 1, 2, 3, so the mean goes 2, 3, 5.
          mDoubleValue = mSum / mCount;
          break;
        default:
          // SUM and the running sums add each value to the total.
          mDoubleValue += v;
          break;
      }
    }

    @Override
    public Object evaluate() throws FormulaException
    {
      // FIRST and LAST bind and evaluate one row through getFirstOrLast; every other type goes to
      // the base evaluate, which either rewrites a bound grid or clears and scans the rows through
      // increment.
      if (mType == TYPE.FIRST || mType == TYPE.LAST)
        return getFirstOrLast(mType == TYPE.FIRST);
      return super.evaluate();
    }
  }

  /** RANK, PERCENT_RANK, TOPN, BOTTOMN, BUCKET, WIDTH_BUCKET and NTILE. */
  static class Analytic extends AnalyticFunction
  {
    Analytic(TYPE type, List<Expression> args, EvaluationContext ctx) throws InvalidArgumentException
    {
      super(type, args, ctx);
      // RANK, NTILE and WIDTH_BUCKET yield integers and PERCENT_RANK a double; the others take the
      // type of argument 0, or NUMBER when there are no arguments.
      mResultType = (type == TYPE.RANK || type == TYPE.NTILE || type == TYPE.WIDTH_BUCKET)
        ? ExpressionContext.DATA_TYPE.INTEGER
        : (type == TYPE.PERCENT_RANK ? ExpressionContext.DATA_TYPE.DOUBLE
        : (args.isEmpty() ? ExpressionContext.DATA_TYPE.NUMBER : args.get(type == TYPE.NTILE ? 1 : 0).getDataType()));
      // TOPN(col, 5) has a constant second argument and takes the column type of argument 0;
      // otherwise argument 1 supplies the type, or argument 0 when it is the only one, which
      // short-circuiting keeps from reading a missing index.
      if (type == TYPE.TOPN || type == TYPE.BOTTOMN)
        mResultType = args.size() > 1 && args.get(1).isConstant() ? args.get(0).getDataType() : args.get(args.size() > 1 ? 1 : 0).getDataType();
    }

    @Override
    public Object evaluate() throws FormulaException
    {
      if (mBaseDataGrid == null)
      {
        // not bound to a grid yet: the value the ranking works on, for the current row
        Expression expr = mArgExprs.get(bindingArgument());
        expr.evaluate();
        return expr.getValue();
      }
      switch (mType)
      {
        case RANK: return evaluateRANK();
        case PERCENT_RANK: return evaluatePERCENT_RANK();
        case TOPN: return evaluateTOPN(true);
        case BOTTOMN: return evaluateTOPN(false);
        case NTILE: return evaluateNTILE();
        // Both BUCKET and WIDTH_BUCKET end up here.
        default: return evaluateBUCKET();
      }
    }

    /**
     * The argument that carries the per-row value: TOPN(5, col) with a constant first argument
     * uses index 1, and every other form uses index 0.
     */
    private int bindingArgument()
    {
      if (mType == TYPE.NTILE)
        return 0;
      if ((mType == TYPE.TOPN || mType == TYPE.BOTTOMN) && mArgExprs.size() > 1 && mArgExprs.get(0).isConstant())
        return 1;
      return 0;
    }
  }

  /** The date and time functions, in the time zone and locale of the library. */
  static class DateFn extends DateFunction
  {
    private final Locale mDateLocale;

    DateFn(TYPE type, Calendar cal, List<Expression> args, EvaluationContext ctx, Locale locale)
      throws InvalidArgumentException
    {
      super(type, cal, args, ctx);
      mDateLocale = locale;
      initializeNamesByLocale(locale);
    }

    /**
     * Null and Date pass through, a String is parsed as an XSD date by the evaluation context, and
     * any other type is an error.
     */
    private Date dateArgument(int i) throws FormulaException
    {
      Object v = getArgumentValue(i);
      if (v == null || v instanceof Date)
        return (Date) v;
      if (v instanceof String)
        return mEvalContext.xsdDateStringToDate((String) v);
      throw new EvaluationException("Function " + mName + " expects a date, not " + v);
    }

    private int intArgument(int i) throws FormulaException
    {
      Object v = getArgumentValue(i);
      if (!(v instanceof Number))
        throw new EvaluationException("Function " + mName + " expects a number, not " + v);
      // Any Number is accepted and truncated by intValue, so 2.9 becomes 2; null or a string
      // throws.
      return ((Number) v).intValue();
    }

    private int field(int calendarField) throws FormulaException
    {
      Date d = dateArgument(0);
      // A missing date gives the INT_NULL marker instead of an exception, which MONTH and name
      // must keep unchanged.
      if (d == null)
        return ExpressionContext.INT_NULL;
      mCalendar.setTime(d);
      return mCalendar.get(calendarField);
    }

    private Date add(int calendarField, int factor) throws FormulaException
    {
      Date d = dateArgument(0);
      if (d == null)
        return null;
      mCalendar.setTime(d);
      // factor scales the count, so WEEKADD(d, 2) adds 14 days; Calendar.add carries into larger
      // fields and clamps the day when a month is shorter.
      mCalendar.add(calendarField, factor * intArgument(1));
      return mCalendar.getTime();
    }

    @Override
    public Object evaluate() throws FormulaException
    {
      switch (mType)
      {
        case CURRENT_DATETIME:
          // An instant independent of zone, while CURRENT_DATE below is midnight in the library's
          // time zone.
          return new Date();
        case CURRENT_DATE:
          mCalendar.setTime(new Date());
          mCalendar.set(Calendar.HOUR_OF_DAY, 0);
          mCalendar.set(Calendar.MINUTE, 0);
          mCalendar.set(Calendar.SECOND, 0);
          mCalendar.set(Calendar.MILLISECOND, 0);
          return mCalendar.getTime();
        case DATEVALUE:
        {
          Object v = getArgumentValue(0);
          if (v == null || v instanceof Date)
            return v;
          // With a second argument it is a SimpleDateFormat pattern, parsed in the library locale
          // and the calendar's zone; a new formatter each call avoids sharing its mutable state.
          if (mArgExprs.size() > 1)
          {
            SimpleDateFormat fmt = new SimpleDateFormat((String) getArgumentValue(1), mDateLocale);
            fmt.setTimeZone(mCalendar.getTimeZone());
            try
            {
              return fmt.parse((String) v);
            }
            catch (ParseException e)
            {
              throw new EvaluationException("Illegal date string: " + v);
            }
          }
          return mEvalContext.xsdDateStringToDate((String) v);
        }
        case DATE:
          // clear zeroes the seconds and milliseconds a previous use left in the shared calendar;
          // the month argument is one-based, so DATE(y, 3, 5) sets index 2, the third month.
          mCalendar.clear();
          mCalendar.set(intArgument(0), intArgument(1) - 1, intArgument(2),
                        mArgExprs.size() > 3 ? intArgument(3) : 0, mArgExprs.size() > 4 ? intArgument(4) : 0);
          return mCalendar.getTime();
        case HOUR: return field(Calendar.HOUR_OF_DAY);
        case MINUTE: return field(Calendar.MINUTE);
        case DAYOFWEEK: return field(Calendar.DAY_OF_WEEK);
        case DAYOFMONTH: return field(Calendar.DAY_OF_MONTH);
        case DAYOFYEAR: return field(Calendar.DAY_OF_YEAR);
        case WEEK_OF_YEAR: return field(Calendar.WEEK_OF_YEAR);
        case YEAR: return field(Calendar.YEAR);
        case MONTH:
        {
          int m = field(Calendar.MONTH);
          // Calendar months run from 0, so one is added, but the marker is passed on unchanged so
          // it still reads as blank.
          return m == ExpressionContext.INT_NULL ? m : m + 1;
        }
        // The arrays are indexed by the raw Calendar value, DAY_OF_WEEK from 1 and MONTH from 0.
        case DAYNAME: return name(sDayNames, Calendar.DAY_OF_WEEK);
        case DAYNAME_SHORT: return name(sShortDayNames, Calendar.DAY_OF_WEEK);
        case MONTHNAME: return name(sMonthNames, Calendar.MONTH);
        case MONTHNAME_SHORT: return name(sShortMonthNames, Calendar.MONTH);
        case DATEADD: return add(Calendar.DAY_OF_MONTH, 1);
        case WEEKADD: return add(Calendar.DAY_OF_MONTH, 7);
        case MONTHADD: return add(Calendar.MONTH, 1);
        case YEARADD: return add(Calendar.YEAR, 1);
        case HOURADD: return add(Calendar.HOUR_OF_DAY, 1);
        case MINUTEADD: return add(Calendar.MINUTE, 1);
        case DAYS:
        {
          Date d1 = dateArgument(0), d2 = dateArgument(1);
          if (d1 == null || d2 == null)
            return ExpressionContext.INT_NULL;
          // First date minus second, so the result is positive when the first is later.
          long diff = d1.getTime() - d2.getTime();
          // Shifting away from zero before the truncating division keeps the result symmetric, so
          // swapping the two dates only flips the sign.
          diff += (diff >= 0) ? MILLISECONDS_IN_HALF_DAY : -MILLISECONDS_IN_HALF_DAY;
          return (int) (diff / MILLISECONDS_IN_A_DAY);
        }
        default:
          throw new EvaluationException("Unknown date function " + mName);
      }
    }

    private String name(String[] names, int calendarField) throws FormulaException
    {
      int i = field(calendarField);
      // A missing date gives an empty name rather than indexing with the marker.
      return i == ExpressionContext.INT_NULL ? "" : names[i];
    }
  }

  /** AND, OR, NOT, TRUE, FALSE, IF, CASE and IFBLANK. */
  static class Logical extends LogicalFunction
  {
    Logical(TYPE type, List<Expression> args, EvaluationContext ctx) throws InvalidArgumentException
    {
      super(type, args, ctx);
    }

    private boolean isTrue(int i) throws FormulaException
    {
      // Only Boolean.TRUE counts, so null, 1 and the string true are all false, and NOT of null is
      // true.
      return Boolean.TRUE.equals(getArgumentValue(i));
    }

    @Override
    public Object evaluate() throws FormulaException
    {
      int cnt = mArgExprs.size();
      switch (mType)
      {
        case TRUE: return Boolean.TRUE;
        case FALSE: return Boolean.FALSE;
        case NOT: return !isTrue(0);
        case AND:
          // Stops at the first deciding argument, leaving later ones unevaluated; with no
          // arguments AND gives TRUE and OR gives FALSE.
          for (int i = 0; i < cnt; i++)
            if (!isTrue(i))
              return Boolean.FALSE;
          return Boolean.TRUE;
        case OR:
          for (int i = 0; i < cnt; i++)
            if (isTrue(i))
              return Boolean.TRUE;
          return Boolean.FALSE;
        case IF:
          // Only the chosen branch is evaluated; without a third argument a false condition gives
          // null.
          if (isTrue(0))
            return getArgumentValue(1);
          return cnt > 2 ? getArgumentValue(2) : null;
        case IFBLANK:
        {
          Object v = getArgumentValue(0);
          // Blank here means only null or the empty string.
          return (v == null || "".equals(v)) ? getArgumentValue(1) : v;
        }
        case CASE:
        {
          Object v = getArgumentValue(0);
          // when/result pairs, then the default as the last argument
          for (int i = 1; i + 1 < cnt; i += 2)
          {
            Object when = getArgumentValue(i);
            if (v != null && when != null && v.getClass() == when.getClass() && compatibleValues(v, when))
              return getArgumentValue(i + 1);
            if (v instanceof Number && when instanceof Number && compatibleValues(v, when))
              return getArgumentValue(i + 1);
          }
          return getArgumentValue(cnt - 1);
        }
        default:
          throw new EvaluationException("Function " + mName + " cannot be evaluated");
      }
    }
  }

  /** ISBLANK, ISNUMBER, ISTEXT, ISLOGICAL, ISDATE, T, N and ROWID. */
  static class Information extends InformationFunction
  {
    Information(TYPE type, List<Expression> args, EvaluationContext ctx) throws InvalidArgumentException
    {
      super(type, args, ctx);
    }

    @Override
    public Object evaluate() throws FormulaException
    {
      if (mType == TYPE.ROWID)
        return ((EvaluationContextImpl) mEvalContext).getCurrentBindingIndex() + 1;
      Object v = getArgumentValue(0);
      switch (mType)
      {
        // Same blank rule as IFBLANK.
        case ISBLANK: return v == null || "".equals(v);
        case ISNUMBER: return v instanceof Number;
        case ISTEXT: return v instanceof String;
        case ISLOGICAL: return v instanceof Boolean;
        case ISDATE: return v instanceof Date;
        case T: return v instanceof String ? v : "";
        case N:
          // Numbers pass through, Booleans become 1 or 0, and anything else, null and strings
          // included, becomes 0 as a Long.
          if (v instanceof Number)
            return v;
          if (v instanceof Boolean)
            return ((Boolean) v) ? 1L : 0L;
          return 0L;
        default:
          throw new EvaluationException("Function " + mName + " cannot be evaluated");
      }
    }
  }
}

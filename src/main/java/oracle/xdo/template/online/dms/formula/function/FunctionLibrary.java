/*
 * Maps function tokens to categories and builds, for each call, the function object that evaluates
 * it. Text functions get this library's locale, and date functions get a Calendar in its time zone
 * and locale. The category map and the sets of running-aggregate, analytic and no-argument tokens
 * are static and shared by all libraries. isNullValue is the common test for blank values that the
 * function classes call.
 */
package oracle.xdo.template.online.dms.formula.function;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.Function;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

/**
 * The formula functions: tells each function token's category and creates the function object
 * that evaluates a call of it. Date functions work in this library's locale and time zone.
 */
public class FunctionLibrary
{
  /**
   * Filled once by the static block; a token with no entry has no category.
   */
  private static final Map<Token.TYPE, Function.CATEGORY> sCategories =
    new EnumMap<Token.TYPE, Function.CATEGORY>(Token.TYPE.class);

  /**
   * Holds the moving aggregates MAVG and MSUM as well as the running ones, so isRunningAggregate
   * is true for both kinds.
   */
  private static final Set<Token.TYPE> sRunningAggregates =
    EnumSet.of(Token.TYPE.RSUM, Token.TYPE.RCOUNT, Token.TYPE.RMAX, Token.TYPE.RMIN, Token.TYPE.MAVG,
               Token.TYPE.MSUM);

  private static final Set<Token.TYPE> sAnalytics =
    EnumSet.of(Token.TYPE.RANK, Token.TYPE.PERCENT_RANK, Token.TYPE.TOPN, Token.TYPE.BOTTOMN);

  private static final Set<Token.TYPE> sNoArgumentFunctions =
    EnumSet.of(Token.TYPE.CURRENT_DATE, Token.TYPE.CURRENT_DATETIME, Token.TYPE.TRUE, Token.TYPE.FALSE);

  static
  {
    // The categories follow the groups of Token.TYPE, from the first to the last member of each.
    category(Function.CATEGORY.LOGICAL, Token.TYPE.AND, Token.TYPE.FALSE);
    // IFBLANK is mapped to LOGICAL on its own. Because the puts run in order, a range written
    // after this line that spans IFBLANK would overwrite that mapping.
    sCategories.put(Token.TYPE.IFBLANK, Function.CATEGORY.LOGICAL);
    category(Function.CATEGORY.INFORMATION, Token.TYPE.ISBLANK, Token.TYPE.ISBLANK);
    category(Function.CATEGORY.INFORMATION, Token.TYPE.ISNUMBER, Token.TYPE.N);
    category(Function.CATEGORY.MATH, Token.TYPE.ABS, Token.TYPE.EXP);
    category(Function.CATEGORY.AGGREGATION, Token.TYPE.SUM, Token.TYPE.COUNTIF);
    category(Function.CATEGORY.ANALYTIC, Token.TYPE.RSUM, Token.TYPE.BOTTOMN);
    category(Function.CATEGORY.TEXT, Token.TYPE.LENGTH, Token.TYPE.NOT_BLANK);
    category(Function.CATEGORY.DATE, Token.TYPE.DATE, Token.TYPE.MINUTEADD);
  }

  private static void category(Function.CATEGORY category, Token.TYPE first, Token.TYPE last)
  {
    // EnumSet.range includes both ends and follows Token.TYPE's declaration order, so reordering
    // or inserting members changes the categories; a range such as ISBLANK to ISBLANK maps one
    // token.
    for (Token.TYPE ty : EnumSet.range(first, last))
      sCategories.put(ty, category);
  }

  private final Locale mLocale;
  private final TimeZone mTimeZone;

  public FunctionLibrary(Locale locale, TimeZone timeZone)
  {
    // A null locale or time zone falls back to the JVM default.
    mLocale = locale != null ? locale : Locale.getDefault();
    mTimeZone = timeZone != null ? timeZone : TimeZone.getDefault();
    // This is a call through the DateFunction class, not on an instance, so the names it sets up
    // are not held by this library object.
    DateFunction.initializeNamesByLocale(mLocale);
  }

  public Locale getLocale()
  {
    return mLocale;
  }

  public TimeZone getTimeZone()
  {
    return mTimeZone;
  }

  /**
   * @param functionName the function token's name, e.g. "SUM"
   * @return its category, or null for a name that is no function
   */
  public Function.CATEGORY getFunctionCategory(String functionName)
  {
    // An unknown name gives null from the symbol map; a known token outside every category range
    // also gives null.
    Token.TYPE ty = Token.SYMBOL2TYPE.get(functionName);
    return ty == null ? null : sCategories.get(ty);
  }

  public boolean isAnalytic(Token.TYPE type)
  {
    return sAnalytics.contains(type);
  }

  public static boolean isRunningAggregate(Token.TYPE type)
  {
    return sRunningAggregates.contains(type);
  }

  public static boolean isNoArgumentFunction(Token.TYPE type)
  {
    return sNoArgumentFunctions.contains(type);
  }

  /**
   * Tells whether a value is empty: null, the empty string, or one of the sentinels that stand for
   * null in number, date and boolean slots (ExpressionContext's *_NULL values, NaN, and the
   * earliest Date).
   */
  public static boolean isNullValue(Object value)
  {
    // Each boxed class is compared with its own sentinel: Double also counts NaN, Date counts the
    // sentinel's time or Long.MIN_VALUE, and Byte matches by equals.
    if (value == null)
      return true;
    if (value instanceof String)
      return ((String)value).isEmpty();
    if (value instanceof Double)
    {
      double d = ((Double)value).doubleValue();
      return d == ExpressionContext.DOUBLE_NULL || Double.isNaN(d);
    }
    if (value instanceof Integer)
      return ((Integer)value).intValue() == ExpressionContext.INT_NULL;
    if (value instanceof Long)
      return ((Long)value).longValue() == ExpressionContext.LONG_NULL;
    if (value instanceof Date)
    {
      long t = ((Date)value).getTime();
      return t == ExpressionContext.DATE_NULL.getTime() || t == Long.MIN_VALUE;
    }
    if (value instanceof Byte)
      return value.equals(ExpressionContext.BOOLEAN_NULL);
    // A value of any other class, Boolean and Float among them, is never blank.
    return false;
  }

  public MathFunction createMathFunction(Token.TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new MathFunctionImpl(type, args, ctx);
  }

  public AggregateFunction createAggregateFunction(Token.TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new AggregateFunctionImpl(type, args, ctx);
  }

  public AnalyticFunction createAnalyticFunction(Token.TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new AnalyticFunctionImpl(type, args, ctx);
  }

  public DateFunction createDateFunction(Token.TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    // Each date function gets its own Calendar, so the calendar it resets during evaluation is not
    // shared with other functions.
    return new DateFunctionImpl(type, Calendar.getInstance(mTimeZone, mLocale), args, ctx);
  }

  public LogicalFunction createLogicalFunction(Token.TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new LogicalFunctionImpl(type, args, ctx);
  }

  public InformationFunction createInformationFunction(Token.TYPE type, List<Expression> args,
                                                       EvaluationContext ctx)
    throws InvalidArgumentException
  {
    return new InformationFunctionImpl(type, args, ctx);
  }

  public BaseFunction createTextFunction(Token.TYPE type, List<Expression> args, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    // The locale goes to the text function for UPPER and LOWER.
    return new TextFunction(type, args, ctx, mLocale);
  }
}

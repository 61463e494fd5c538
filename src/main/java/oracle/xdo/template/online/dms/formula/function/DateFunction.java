/*
 * Base for the formula date functions: it maps each date token type to its result data type,
 * checks argument counts and types at construction, and evaluates through a Calendar that
 * subclasses pass in. The evaluation helpers read the first argument as a Date and load it into
 * mCalendar. They then either read one field, or add an amount and return the new time, so each
 * call overwrites the calendar's state. Day and month names live in static arrays shared by every
 * instance, and initializeNamesByLocale swaps them as a group.
 */
package oracle.xdo.template.online.dms.formula.function;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Function;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

public abstract class DateFunction extends BaseFunction
{
    /**
     * Set only by the constructor; both evaluation helpers call setTime on it before use, so the
     * time left from an earlier call never reaches a result.
     */
    Calendar mCalendar = null;

    /**
     * The locale of the current names; used to skip reloading names when the requested locale has
     * the same display name.
     */
    static Locale sLocale = Locale.getDefault();
    /**
     * Built for the default locale at class load and replaced by initializeNamesByLocale; the four
     * arrays below come from it. Per DateFormatSymbols, the weekday arrays are indexed by
     * Calendar.SUNDAY to Calendar.SATURDAY (1 to 7) with element 0 unused, while the month arrays
     * are indexed from Calendar.JANUARY (0).
     */
    static DateFormatSymbols mSymbols = new DateFormatSymbols();
    static String sShortDayNames[] = mSymbols.getShortWeekdays();
    static String sDayNames[] = mSymbols.getWeekdays();
    static String sShortMonthNames[] = mSymbols.getShortMonths();
    static String sMonthNames[] = mSymbols.getMonths();

    /**
     * Result type per date token: text for names, integer for extracted fields and day counts,
     * date for constructors and the add functions. It is an anonymous TreeMap subclass filled by
     * an instance initializer, hence its own serialVersionUID.
     */
    private static final Map<Token.TYPE, ExpressionContext.DATA_TYPE> sDataTypes =
        new TreeMap<Token.TYPE, ExpressionContext.DATA_TYPE>()
    {
        private static final long serialVersionUID = 3156323349271745242L;
        {
            put(Token.TYPE.DAYNAME, ExpressionContext.DATA_TYPE.TEXT);
            put(Token.TYPE.MONTHNAME, ExpressionContext.DATA_TYPE.TEXT);
            put(Token.TYPE.DAYNAME_SHORT, ExpressionContext.DATA_TYPE.TEXT);
            put(Token.TYPE.MONTHNAME_SHORT, ExpressionContext.DATA_TYPE.TEXT);
            put(Token.TYPE.MINUTE, ExpressionContext.DATA_TYPE.INTEGER);
            put(Token.TYPE.HOUR, ExpressionContext.DATA_TYPE.INTEGER);
            put(Token.TYPE.MONTH, ExpressionContext.DATA_TYPE.INTEGER);
            put(Token.TYPE.DAYOFWEEK, ExpressionContext.DATA_TYPE.INTEGER);
            put(Token.TYPE.DAYOFMONTH, ExpressionContext.DATA_TYPE.INTEGER);
            put(Token.TYPE.DAYOFYEAR, ExpressionContext.DATA_TYPE.INTEGER);
            put(Token.TYPE.WEEK_OF_YEAR, ExpressionContext.DATA_TYPE.INTEGER);
            put(Token.TYPE.YEAR, ExpressionContext.DATA_TYPE.INTEGER);
            put(Token.TYPE.DAYS, ExpressionContext.DATA_TYPE.INTEGER);
            put(Token.TYPE.CURRENT_DATE, ExpressionContext.DATA_TYPE.DATE);
            put(Token.TYPE.DATEVALUE, ExpressionContext.DATA_TYPE.DATE);
            put(Token.TYPE.CURRENT_DATETIME, ExpressionContext.DATA_TYPE.DATE);
            put(Token.TYPE.DATE, ExpressionContext.DATA_TYPE.DATE);
            put(Token.TYPE.DATEADD, ExpressionContext.DATA_TYPE.DATE);
            put(Token.TYPE.YEARADD, ExpressionContext.DATA_TYPE.DATE);
            put(Token.TYPE.MONTHADD, ExpressionContext.DATA_TYPE.DATE);
            put(Token.TYPE.WEEKADD, ExpressionContext.DATA_TYPE.DATE);
            put(Token.TYPE.HOURADD, ExpressionContext.DATA_TYPE.DATE);
            put(Token.TYPE.MINUTEADD, ExpressionContext.DATA_TYPE.DATE);
        }
    };

    /**
     * These are 86,400,000 and 43,200,000 milliseconds; both fit in an int.
     */
    final static int MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24;
    final static int MILLISECONDS_IN_HALF_DAY = 1000 * 60 * 60 * 12;

    /**
     * Looks up sDataTypes; a token type not listed there yields null.
     */
    public static ExpressionContext.DATA_TYPE returnType(Token.TYPE funcType)
    {
        return sDataTypes.get(funcType);
    }

    protected DateFunction(Token.TYPE tokenType, Calendar cal, List<Expression> subExpressions,
                           EvaluationContext ctx) throws InvalidArgumentException
    {
        // validateArguments reads mType, so it must follow the super call; the calendar is stored
        // only after the arguments pass.
        super(tokenType, subExpressions, ctx);
        validateArguments(subExpressions);
        mCalendar = cal;
    }

    private void validateArguments(List<Expression> arguments) throws InvalidArgumentException
    {
        // Token types not listed pass with no check. DATE takes three to five integers, the field
        // and name extractors one date, the add functions a date then an integer amount, and DAYS
        // two dates.
        switch (mType) {
        case CURRENT_DATETIME:
        case CURRENT_DATE:
            validateArgumentCount(arguments, 0, 0);
            break;
        case DATEVALUE:
            validateArgumentCount(arguments, 1, 1);
            validateArgumentType(arguments, 0, ExpressionContext.DATA_TYPE.TEXT);
            break;
        case DATE:
            validateArgumentCount(arguments, 3, 5);
            for (int iArg = 0; iArg < arguments.size(); iArg++) {
                validateArgumentType(arguments, iArg, ExpressionContext.DATA_TYPE.INTEGER);
            }
            break;
        case MINUTE:
        case HOUR:
        case DAYOFWEEK:
        case DAYOFMONTH:
        case DAYOFYEAR:
        case WEEK_OF_YEAR:
        case MONTH:
        case YEAR:
        case DAYNAME:
        case MONTHNAME:
        case DAYNAME_SHORT:
        case MONTHNAME_SHORT:
            validateArgumentCount(arguments, 1, 1);
            validateArgumentType(arguments, 0, ExpressionContext.DATA_TYPE.DATE);
            break;
        case DATEADD:
        case YEARADD:
        case MONTHADD:
        case WEEKADD:
        case HOURADD:
        case MINUTEADD:
            validateArgumentCount(arguments, 2, 2);
            validateArgumentType(arguments, 0, ExpressionContext.DATA_TYPE.DATE);
            validateArgumentType(arguments, 1, ExpressionContext.DATA_TYPE.INTEGER);
            break;
        case DAYS:
            validateArgumentCount(arguments, 2, 2);
            validateArgumentType(arguments, 0, ExpressionContext.DATA_TYPE.DATE);
            validateArgumentType(arguments, 1, ExpressionContext.DATA_TYPE.DATE);
            break;
        }
    }

    /**
     * Replaces the static name arrays for every DateFunction; a null locale keeps the current
     * names.
     */
    public static void initializeNamesByLocale(Locale locale)
    {
        // Comparing display names means a locale whose display name matches the current one keeps
        // the loaded arrays. A new locale rebuilds the symbols and replaces all four arrays, which
        // changes names for every DateFunction at once.
        if (locale != null && !sLocale.getDisplayName().equals(locale.getDisplayName())) {
            sLocale = locale;
            mSymbols = new DateFormatSymbols(locale);
            sShortDayNames = mSymbols.getShortWeekdays();
            sDayNames = mSymbols.getWeekdays();
            sShortMonthNames = mSymbols.getShortMonths();
            sMonthNames = mSymbols.getMonths();
        }
    }

    protected int getCalendarDateFieldValue(int field) throws FormulaException
    {
        // Exactly one argument is required; both failures, a wrong count or a non-Date value,
        // raise the same message naming the function.
        if (mArgExprs == null || mArgExprs.size() != 1) {
            throw(new FormulaException("Illegal arguments for function "+ mName));
        }

        Object v = getArgumentValue(0);
        if (v instanceof Date) {
            // The field is read with the calendar's own zone and rules, so for example
            // Calendar.DAY_OF_WEEK gives 1 for Sunday to 7 for Saturday and Calendar.MONTH counts
            // from 0.
            mCalendar.setTime((Date) v);
            return mCalendar.get(field);
        } else {
            throw new FormulaException("Illegal arguments for function "+ mName);
        }
    }

    @Override
    public ExpressionContext.DATA_TYPE getResultType()
    {
        // Same lookup as returnType, so a type missing from sDataTypes gives null.
        return returnType(mType);
    }

    @Override
    public Function.CATEGORY getCategory()
    {
        return Function.CATEGORY.DATE;
    }

    /**
     * Adds the integer second argument to the given field of the first argument's date.
     * Calendar.add carries into larger fields, so adding 3 to MONTH from month 11 lands in month 2
     * of the next year. The casts are unchecked here; they rely on validateArguments having typed
     * argument 0 as a date and argument 1 as an integer.
     */
    protected Date calendarAdd(int fieldType) throws FormulaException
    {
        Object v = getArgumentValue(0);
        Object num = getArgumentValue(1);
        mCalendar.setTime((Date) v);
        mCalendar.add(fieldType, ((Number)num).intValue());
        return mCalendar.getTime();
    }

    /**
     * Console check of the German name arrays and of Calendar.add on each field the add functions
     * use; months passed to cal.set are zero-based.
     */
    public static void main(String[] args)
    {
        DateFunction.initializeNamesByLocale(Locale.GERMAN);
        for (String s : sShortDayNames) {
            System.out.print(s + " ");
        }
        for (String s : sDayNames) {
            System.out.print(s + " ");
        }

        for (int i = 0; i < sDayNames.length; i++) {
            System.out.print(sDayNames[i] + "   " + sShortDayNames[i] + "\n");
        }
        for (int i = 0; i < sMonthNames.length; i++) {
            System.out.print(sMonthNames[i] + "   " + sShortMonthNames[i] + "\n");
        }

        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(2014, 1, 28);
        System.out.println("Specified date is : " + cal.getTime());
        cal.add(Calendar.DATE, 20);
        System.out.println("20 days later: " + cal.getTime());
        cal.add(Calendar.MONTH, -2);
        System.out.println("2 months ago: " + cal.getTime());
        cal.add(Calendar.YEAR, -5);
        System.out.println("5 years ago: " + cal.getTime());
        cal.add(Calendar.HOUR, -5);
        System.out.println("5 hours ago: " + cal.getTime());
        cal.add(Calendar.HOUR, 2);
        System.out.println("2 hours later: " + cal.getTime());
        cal.add(Calendar.MINUTE, -3);
        System.out.println("3 minutes ago: " + cal.getTime());
        cal.add(Calendar.MINUTE, 3);
        System.out.println("3 minutes later: " + cal.getTime());

        cal.set(2013, 11, 28);
        System.out.println("Current time: " + cal.getTime());
        cal.add(Calendar.WEEK_OF_YEAR, 3);
        System.out.println("3 weeks later: " + cal.getTime());
        cal.add(Calendar.WEEK_OF_YEAR, -3);
        System.out.println("3 weeks ago: " + cal.getTime());
    }

}

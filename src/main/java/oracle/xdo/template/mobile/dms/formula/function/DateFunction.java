package oracle.xdo.template.mobile.dms.formula.function;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Function.CATEGORY;
import oracle.xdo.template.mobile.dms.formula.Token.TYPE;
import oracle.xdo.template.mobile.dms.formula.util.InvalidArgumentException;

/**
 * Base class of date functions, this class provide common functionality and resource for date functions.
 */
public abstract class DateFunction extends BaseFunction {
	
	/**
	 * One calendar per function instance, reset from the argument date on every call, so
	 * evaluations sharing an instance must not interleave.
	 */
	Calendar mCalendar = null;
	/**
	 * The locale of the current names, which later locale switches are compared against.
	 */
	static Locale sLocale = Locale.getDefault();
	static DateFormatSymbols mSymbols = new DateFormatSymbols();
	/**
	 * Weekday arrays from DateFormatSymbols are indexed by Calendar.SUNDAY..SATURDAY (1..7), and
	 * element 0 is empty.
	 */
	static String[] sShortDayNames = mSymbols.getShortWeekdays(); 
	static String[] sDayNames = mSymbols.getWeekdays(); // Sunday, Monday, ...
	/**
	 * Month arrays are indexed 0..11 like Calendar.MONTH, with a thirteenth entry for the
	 * undecimber month.
	 */
	static String[] sShortMonthNames = mSymbols.getShortMonths(); 
	static String[] sMonthNames = mSymbols.getMonths();
	
	/**
	 * Function types missing from this map make returnType, and so getResultType, return null.
	 */
	private static final Map<TYPE, DATA_TYPE> sDataTypes = new TreeMap<TYPE, ExpressionContext.DATA_TYPE>(){
		private static final long serialVersionUID = 3156323349271745242L;

		{
			put(TYPE.DAYNAME, DATA_TYPE.TEXT);
			put(TYPE.MONTHNAME, DATA_TYPE.TEXT);
			put(TYPE.DAYNAME_SHORT, DATA_TYPE.TEXT);
			put(TYPE.MONTHNAME_SHORT, DATA_TYPE.TEXT);
			put(TYPE.MINUTE, DATA_TYPE.INTEGER);
			put(TYPE.HOUR, DATA_TYPE.INTEGER);
			put(TYPE.MONTH, DATA_TYPE.INTEGER);
			put(TYPE.DAYOFWEEK, DATA_TYPE.INTEGER);
			put(TYPE.DAYOFMONTH, DATA_TYPE.INTEGER);
			put(TYPE.DAYOFYEAR, DATA_TYPE.INTEGER);
			put(TYPE.WEEK_OF_YEAR, DATA_TYPE.INTEGER);
			put(TYPE.YEAR, DATA_TYPE.INTEGER);
			put(TYPE.DAYS, DATA_TYPE.INTEGER);
			put(TYPE.CURRENT_DATE, DATA_TYPE.DATE);
			put(TYPE.DATEVALUE, DATA_TYPE.DATE);
			put(TYPE.CURRENT_DATETIME, DATA_TYPE.DATE);
			put(TYPE.DATE, DATA_TYPE.DATE);			
			put(TYPE.DATEADD, DATA_TYPE.DATE);
			put(TYPE.YEARADD, DATA_TYPE.DATE);
			put(TYPE.MONTHADD, DATA_TYPE.DATE);
			put(TYPE.WEEKADD, DATA_TYPE.DATE);
			put(TYPE.HOURADD, DATA_TYPE.DATE);
			put(TYPE.MINUTEADD, DATA_TYPE.DATE);
		}
	};

	/**
	 * Get the result data type based on function type.
	 *
	 * @param funcType Date function type
	 * @return Expression result data type
	 */
	public static DATA_TYPE returnType(TYPE funcType){
		return sDataTypes.get(funcType);
	}

	/**
	 * Constructor.
	 *
	 * @param cal Calendar object
	 */
	protected DateFunction(TYPE tokenType, Calendar cal, List<Expression> subExpressions, EvaluationContext ctx) throws InvalidArgumentException {
		// The base constructor must run first because validateArguments switches on mType, which
		// it sets.
		super(tokenType, subExpressions, ctx);
		validateArguments(subExpressions);
		mCalendar = cal;
	}

	/**
	 * Types not listed in the switch are accepted without any count or type check.
	 */
	private void validateArguments(List<Expression> arguments) throws InvalidArgumentException {
		switch(mType) {
		case CURRENT_DATETIME:
		case CURRENT_DATE:
			validateArgumentCount(arguments, 0, 0);
			break;
		case DATEVALUE: // example: DATEVALUE(text) or DATEVALUE(text, locale)
			validateArgumentCount(arguments, 1, 2);		
			final Expression expr0 = arguments.get(0);
			// A DATE argument skips the TEXT check, so DATEVALUE accepts either a date or text as
			// its first argument.
			if  ( expr0.getDataType() != DATA_TYPE.DATE )
				validateArgumentType(arguments, 0, DATA_TYPE.TEXT);
			
			if  ( mArgExprs.size() > 1 )
			validateArgumentType(arguments, 1, DATA_TYPE.TEXT);
			break;
		case DATE:  // example: DATE(year, month, day(, hour, minute))
			// Every supplied argument must be INTEGER, whether three, four or five are given.
			validateArgumentCount(arguments, 3, 5);
			for(int i=0; i<arguments.size();i++)
				validateArgumentType(arguments,i, DATA_TYPE.INTEGER);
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
			validateArgumentType(arguments, 0, DATA_TYPE.DATE);
			break;
		case DATEADD:
		case YEARADD:
		case MONTHADD:
		case WEEKADD:
		case HOURADD:
		case MINUTEADD:	
			validateArgumentCount(arguments, 2, 2);
			validateArgumentType(arguments, 0, DATA_TYPE.DATE);
			validateArgumentType(arguments, 1, DATA_TYPE.INTEGER);
			break;
		case DAYS:  
			validateArgumentCount(arguments, 2, 2);
			validateArgumentType(arguments, 0, DATA_TYPE.DATE);
			validateArgumentType(arguments, 1, DATA_TYPE.DATE);
			break; 
		}
	}
	
	/**
	 * Initialize the month and day names with the specified locale.
	 
	 * @param locale The locale
	 */
	public static void initializeNamesByLocale(final Locale locale) {
		// Static name arrays are shared by all date functions, so switching the locale affects
		// every instance at once. Locales are compared by display name, and requesting the current
		// locale leaves the arrays unchanged.
		if  ( locale != null && !sLocale.getDisplayName().equals(locale.getDisplayName()) ) {
			sLocale = locale;
			mSymbols = new DateFormatSymbols(locale);
			sShortDayNames = mSymbols.getShortWeekdays();
			sDayNames = mSymbols.getWeekdays();
			sShortMonthNames = mSymbols.getShortMonths();
			sMonthNames = mSymbols.getMonths();
		}
	}
	
	/**
	 * Get the specified value of a date field from the given calendar's time.
	 
	 * @param field Calendar.DATE, Calendar.HOUR..etc
	 * @return The value of the date field
	 * @throws FormulaException
	 */
	protected int getCalendarDateFieldValue(final int field) throws FormulaException {
		// Only single-argument functions reach this path; any other count, or a non-Date value, is
		// reported as illegal arguments.
		if ( mArgExprs != null && mArgExprs.size() == 1 ) {
			final Object v = getArgumentValue(0);
			if ( v instanceof Date ) {
				// The shared calendar is reset to the argument date before reading, so no field
				// from an earlier call leaks into the result.
				mCalendar.setTime((Date) v);
				// Values follow Calendar conventions, e.g. MONTH is 0-based (February gives 1) and
				// DAY_OF_WEEK runs 1..7 from Sunday.
				return mCalendar.get(field);
			} else
				throw new FormulaException("Illegal arguments for function " + mName);
		} else {
			throw new FormulaException("Illegal arguments for function " + mName);
		}
	}
	
	@Override
	public DATA_TYPE getResultType() {
		return returnType(mType);
	}
	
	@Override
	public CATEGORY getCategory() {
		return CATEGORY.DATE;
	}
	
	/**
	 * Add the number of units of a date field to a date value.
	 
	 * @param fieldType Calendar.DATE (hour, minute...), the field of which the number of units to be added
	 * @return A date with the added data 
	 * @throws FormulaException
	 */
	protected Date calendarAdd(final int fieldType) throws FormulaException {
		
		// The constructor has already checked a DATE then an INTEGER argument; a value of another
		// class still fails here with ClassCastException.
		final Object v = getArgumentValue(0); // A date.
		final Object num = getArgumentValue(1);   // The number to be added
		mCalendar.setTime((Date) v);
		// Fractions are truncated by intValue, e.g. 2.9 weeks adds 2; Calendar.add rolls larger
		// fields, so Jan 31 plus 1 month gives the last day of February.
		mCalendar.add(fieldType, ((Number) num).intValue());
		return mCalendar.getTime();
	}
	
	/**
	 * 24*60*60*1000 = 86,400,000, which fits in an int.
	 */
	static final int MILLISECONDS_IN_A_DAY = 24*60*60*1000;                // 86,400,000
	static final int MILLISECONDS_IN_HALF_DAY = MILLISECONDS_IN_A_DAY/2; // 43,200,000

	/**
	 * Prints the German day and month names and walks a calendar through the add operations used
	 * by calendarAdd.
	 */
	public static void main(String[] args) {
		
		initializeNamesByLocale(Locale.GERMAN);
		
		for (String s:sShortDayNames)
		System.out.print(s + " ");
		
		for (String s:sDayNames)
			System.out.print(s + " ");
		
		for (int i=0; i<sDayNames.length; i++)
			System.out.print(sDayNames[i] + "   " + sShortDayNames[i] + "\n");
				
		
		for ( int i=0; i<sMonthNames.length; i++)
			System.out.print(sMonthNames[i] + "   " + sShortMonthNames[i] + "\n");
		
		
		Calendar cal = Calendar.getInstance();
		
		// Calendar months are 0-based, so 1 is February; the time of day stays at the current
		// clock time.
		cal.set(2014, 1, 28); System.out.println("Specified date is : " + cal.getTime());
		
		cal.add(Calendar.DATE, 20); System.out.println("20 days later: " + cal.getTime());
		cal.add(Calendar.MONTH, -2); System.out.println("2 months ago: " + cal.getTime());
		cal.add(Calendar.YEAR, -5);  System.out.println("5 years ago: " + cal.getTime());
		cal.add(Calendar.HOUR, -5); System.out.println("5 hours ago: " + cal.getTime());
		cal.add(Calendar.HOUR, +2); System.out.println("2 hours later: " + cal.getTime());
		cal.add(Calendar.MINUTE, -3); System.out.println("3 minutes ago: " + cal.getTime());
		cal.add(Calendar.MINUTE, 3); System.out.println("3 minutes later: " + cal.getTime());
		
		cal.set(2013, 11, 28);
		
		System.out.println("Current time: " + cal.getTime());
		
		cal.add(Calendar.WEEK_OF_YEAR, 3); System.out.println("3 weeks later: " + cal.getTime());
		cal.add(Calendar.WEEK_OF_YEAR, -3); System.out.println("3 weeks ago: " + cal.getTime());
	}

}

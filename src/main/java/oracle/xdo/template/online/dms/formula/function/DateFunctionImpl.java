/*
 * Evaluates a date function call with the Calendar given at construction, which evaluations reuse
 * and reset. CURRENT_DATETIME, CURRENT_DATE, DATEVALUE and DATE are handled first. Every other
 * function gives null for a null first argument; otherwise it reads a calendar field, shifts the
 * date, or counts days between two dates.
 */
package oracle.xdo.template.online.dms.formula.function;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

/**
 * The date functions. Months count from 1 (MONTH, DATE), weekdays from 1 for Sunday (DAYOFWEEK),
 * and DAYS(end, start) gives the whole days between two dates. A blank date argument gives a
 * blank result.
 */
class DateFunctionImpl extends DateFunction
{
  DateFunctionImpl(Token.TYPE tokenType, Calendar cal, List<Expression> subExpressions, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    super(tokenType, cal, subExpressions, ctx);
  }

  @Override
  public Object evaluate() throws FormulaException
  {
    switch (mType)
    {
      case CURRENT_DATETIME:
        return new Date();
      case CURRENT_DATE:
        // Gives midnight of today in the calendar's time zone: the current time, with clearTime
        // zeroing the clock fields.
        mCalendar.setTime(new Date());
        clearTime();
        return mCalendar.getTime();
      case DATEVALUE:
        {
          Object v = getArgumentValue(0);
          // A blank or all-space string gives null; other text is trimmed and then parsed as an
          // XSD date by the evaluation context.
          return v == null || ((String)v).trim().isEmpty() ? null : mEvalContext.xsdDateStringToDate(((String)v).trim());
        }
      case DATE:
        {
          // Slots for year, month, day, hour and minute; slots for missing arguments stay 0, and
          // any null argument gives null.
          int[] f = new int[5];
          for (int i = 0; i < mArgExprs.size(); i++)
          {
            Object v = getArgumentValue(i);
            if (v == null)
              return null;
            f[i] = ((Number)v).intValue();
          }
          // clear() drops whatever the reused calendar still held, milliseconds included, so only
          // the fields set next make up the date.
          mCalendar.clear();
          // The month is shifted to Calendar's 0-based count, so month 3 becomes 2; seconds are
          // always 0.
          mCalendar.set(f[0], f[1] - 1, f[2], f[3], f[4], 0);
          return mCalendar.getTime();
        }
      default:
        break;
    }

    if (getArgumentValue(0) == null)
      return null;
    switch (mType)
    {
      case HOUR:
        return getCalendarDateFieldValue(Calendar.HOUR_OF_DAY);
      case MINUTE:
        return getCalendarDateFieldValue(Calendar.MINUTE);
      case DAYOFWEEK:
        return getCalendarDateFieldValue(Calendar.DAY_OF_WEEK);
      case DAYOFMONTH:
        return getCalendarDateFieldValue(Calendar.DAY_OF_MONTH);
      case DAYOFYEAR:
        return getCalendarDateFieldValue(Calendar.DAY_OF_YEAR);
      case WEEK_OF_YEAR:
        return getCalendarDateFieldValue(Calendar.WEEK_OF_YEAR);
      case MONTH:
        // Calendar.MONTH counts from 0, hence the +1; the MONTHNAME cases index their arrays with
        // the raw 0-based value.
        return getCalendarDateFieldValue(Calendar.MONTH) + 1;
      case YEAR:
        return getCalendarDateFieldValue(Calendar.YEAR);
      case DAYNAME:
        return sDayNames[getCalendarDateFieldValue(Calendar.DAY_OF_WEEK)];
      case DAYNAME_SHORT:
        return sShortDayNames[getCalendarDateFieldValue(Calendar.DAY_OF_WEEK)];
      case MONTHNAME:
        return sMonthNames[getCalendarDateFieldValue(Calendar.MONTH)];
      case MONTHNAME_SHORT:
        return sShortMonthNames[getCalendarDateFieldValue(Calendar.MONTH)];
      case DATEADD:
        return add(Calendar.DATE);
      case YEARADD:
        return add(Calendar.YEAR);
      case MONTHADD:
        return add(Calendar.MONTH);
      case WEEKADD:
        return add(Calendar.WEEK_OF_YEAR);
      case HOURADD:
        return add(Calendar.HOUR_OF_DAY);
      case MINUTEADD:
        return add(Calendar.MINUTE);
      case DAYS:
        {
          Date end = (Date)getArgumentValue(0);
          Date start = (Date)getArgumentValue(1);
          if (start == null)
            return null;
          // Rounded to whole days, so a daylight-saving hour does not cut a day off.
          long diff = end.getTime() - start.getTime();
          // floorDiv rounds toward negative infinity, so a negative difference (start after end)
          // is rounded like a positive one instead of being truncated toward zero.
          return (int)Math.floorDiv(diff + MILLISECONDS_IN_HALF_DAY, (long)MILLISECONDS_IN_A_DAY);
        }
      default:
        throw new FormulaException("Illegal function " + mName);
    }
  }

  private Date add(int field) throws FormulaException
  {
    // A null second argument, the amount, gives null without calling calendarAdd.
    return getArgumentValue(1) == null ? null : calendarAdd(field);
  }

  private void clearTime()
  {
    mCalendar.set(Calendar.HOUR_OF_DAY, 0);
    mCalendar.set(Calendar.MINUTE, 0);
    mCalendar.set(Calendar.SECOND, 0);
    mCalendar.set(Calendar.MILLISECOND, 0);
  }
}

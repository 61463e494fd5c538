/*
 * Defines the built-in functions of the formula language in a registry keyed by upper-case name,
 * filled by the static block where each constructor registers its own instance. Validation calls
 * inferType with the argument types known before computing, to collect type errors and get the
 * result type. Computing calls eval with the evaluator and the still unevaluated argument nodes,
 * so each function decides which arguments to evaluate and when. NumFunc and StrFunc share the
 * null handling of most functions, and bad argument values are reported through the evaluator's
 * fail with ERR_FML_VALID8 and related messages.
 */
package oracle.xdo.common.formula2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The functions of the formula language (names are case-insensitive). A null argument gives a null
 * result unless the function says otherwise.
 */
abstract class FPFunction
{
  private static final int N = FPData.TYPE_NUMERIC, S = FPData.TYPE_STRING,
                           B = FPData.TYPE_BOOLEAN, D = FPData.TYPE_DATE, A = FPData.TYPE_ANY;
  /** Return type marker: the type of the first argument whose type is known, from mSameFrom on. */
  private static final int SAME = -1;

  /**
   * Filled only by the constructor, so every function must be created in the static block before
   * get finds it; a second function with the same name would replace the first.
   */
  private static final Map<String, FPFunction> sFunctions = new HashMap<String, FPFunction>();

  final String mName;
  /**
   * Bounds on the argument count; open lists use Integer.MAX_VALUE as the upper bound.
   */
  final int mMin, mMax;
  final int mReturn;
  private final int[] mArgTypes; // the last one repeats for variable argument lists
  /**
   * Index of the first argument that SAME looks at; IF sets it to 1 so the boolean condition does
   * not decide the result type.
   */
  private int mSameFrom = 0;

  private FPFunction(String name, int min, int max, int ret, int... argTypes)
  {
    mName = name;
    mMin = min;
    mMax = max;
    mReturn = ret;
    mArgTypes = argTypes;
    sFunctions.put(name, this);
  }

  static FPFunction get(String name)
  {
    return sFunctions.get(name.toUpperCase(java.util.Locale.ROOT));
  }

  /**
   * Arguments come as nodes, not values, so IF and NVL compute only the branch they need.
   */
  abstract FPData eval(FPNode.Eval ev, FPNode[] args);

  /**
   * Each argument is checked against its declared type, the last declared type repeating; unknown
   * types pass. Example: ROUND with types [N, S] wants N at index 1, so it adds "Argument 2 of
   * function 'ROUND' must be a number". For SAME, IF with [B, S, S] skips index 0 and returns S.
   */
  int inferType(int[] types, List<String> errors)
  {
    int same = A;
    for (int i = 0; i < types.length; i++)
    {
      int want = mArgTypes.length == 0 ? A : mArgTypes[Math.min(i, mArgTypes.length - 1)];
      if (want != A && types[i] != A && types[i] != want)
        errors.add(FPErrorMsgToken.ERR_FML_VALID3.getMessage(mName, Integer.valueOf(i + 1), FPData.typeName(want)));
      if (i >= mSameFrom && same == A)
        same = types[i];
    }
    return mReturn == SAME ? same : mReturn;
  }

  FPFunction sameFrom(int idx)
  {
    mSameFrom = idx;
    return this;
  }

  /**
   * Types with no null constant of their own, such as TYPE_ANY or SAME, fall to the numeric null.
   */
  static FPData nullOf(int type)
  {
    switch (type)
    {
      case S: return FPData.NULL_STRING;
      case B: return FPData.NULL_BOOLEAN;
      case D: return FPData.NULL_DATE;
      default: return FPData.NULL_NUMERIC;
    }
  }

  /** Base of the functions that take numbers and give a number. */
  private abstract static class NumFunc extends FPFunction
  {
    NumFunc(String name, int min, int max)
    {
      super(name, min, max, N, N);
    }

    /**
     * Stops at the first null argument and returns a numeric null; later arguments are then never
     * evaluated.
     */
    FPData eval(FPNode.Eval ev, FPNode[] args)
    {
      BigDecimal[] v = new BigDecimal[args.length];
      for (int i = 0; i < args.length; i++)
      {
        v[i] = ev.num(args[i].eval(ev));
        if (v[i] == null)
          return FPData.NULL_NUMERIC;
      }
      return FPData.createFromNumber(calc(ev, v));
    }

    abstract BigDecimal calc(FPNode.Eval ev, BigDecimal[] v);
  }

  /** Base of the functions that take one string first. */
  private abstract static class StrFunc extends FPFunction
  {
    StrFunc(String name, int min, int max, int ret, int... argTypes)
    {
      super(name, min, max, ret, argTypes);
    }

    /**
     * Every argument is evaluated and must be non-null, otherwise the result is the null of the
     * return type; the first value is passed again as text.
     */
    FPData eval(FPNode.Eval ev, FPNode[] args)
    {
      FPData[] v = new FPData[args.length];
      for (int i = 0; i < args.length; i++)
      {
        v[i] = args[i].eval(ev);
        if (v[i].isNull())
          return nullOf(mReturn);
      }
      return calc(ev, ev.str(v[0]), v);
    }

    abstract FPData calc(FPNode.Eval ev, String s, FPData[] v);
  }

  /**
   * Drops the fraction toward zero, so 2.9 gives 2 and -2.9 gives -2; a value outside the int
   * range is reported as an invalid argument.
   */
  private static int intArg(FPNode.Eval ev, String fn, BigDecimal v)
  {
    try
    {
      return v.setScale(0, RoundingMode.DOWN).intValueExact();
    }
    catch (ArithmeticException e)
    {
      throw ev.fail(FPErrorMsgToken.ERR_FML_VALID8.getMessage(fn, v.toPlainString()));
    }
  }

  private static Calendar calendar(FPNode.Eval ev)
  {
    return Calendar.getInstance(ev.mContext.getTimeZone(), ev.mContext.getLocale());
  }

  private static FPData datePart(FPNode.Eval ev, FPNode arg, int field)
  {
    Date d = ev.date(arg.eval(ev));
    if (d == null)
      return FPData.NULL_NUMERIC;
    Calendar cal = calendar(ev);
    cal.setTime(d);
    int v = cal.get(field);
    // Calendar counts months from 0, so January is shifted to 1; year and day are used as read.
    return FPData.createFromNumber(Integer.valueOf(field == Calendar.MONTH ? v + 1 : v));
  }

  /**
   * A null argument ends the scan and is returned as it is. Values are ranked by FPNode.compare,
   * and on a tie the earlier value is kept.
   */
  private static FPData minMax(FPNode.Eval ev, FPNode[] args, boolean max)
  {
    FPData best = null;
    for (FPNode arg : args)
    {
      FPData v = arg.eval(ev);
      if (v.isNull())
        return v;
      if (best == null)
        best = v;
      else
      {
        int c = FPNode.compare(ev, v, best).intValue();
        if (max ? c > 0 : c < 0)
          best = v;
      }
    }
    return best;
  }

  /**
   * Each new expression registers itself through the constructor; no other reference to these
   * instances is kept.
   */
  static
  {
    new NumFunc("ABS", 1, 1)
    {
      BigDecimal calc(FPNode.Eval ev, BigDecimal[] v) { return v[0].abs(); }
    };
    // HALF_UP rounds halves away from zero: 2.5 gives 3, -2.5 gives -3, and ROUND(1.235, 2) gives
    // 1.24. A negative digit count rounds left of the point, so ROUND(125, -1) gives 130.
    new NumFunc("ROUND", 1, 2)
    {
      BigDecimal calc(FPNode.Eval ev, BigDecimal[] v)
      { return v[0].setScale(v.length > 1 ? intArg(ev, mName, v[1]) : 0, RoundingMode.HALF_UP); }
    };
    // DOWN cuts toward zero, so TRUNC(-2.7) is -2 while FLOOR(-2.7) is -3.
    new NumFunc("TRUNC", 1, 2)
    {
      BigDecimal calc(FPNode.Eval ev, BigDecimal[] v)
      { return v[0].setScale(v.length > 1 ? intArg(ev, mName, v[1]) : 0, RoundingMode.DOWN); }
    };
    new NumFunc("FLOOR", 1, 1)
    {
      BigDecimal calc(FPNode.Eval ev, BigDecimal[] v) { return v[0].setScale(0, RoundingMode.FLOOR); }
    };
    new NumFunc("CEIL", 1, 1)
    {
      BigDecimal calc(FPNode.Eval ev, BigDecimal[] v) { return v[0].setScale(0, RoundingMode.CEILING); }
    };
    new NumFunc("MOD", 2, 2)
    {
      BigDecimal calc(FPNode.Eval ev, BigDecimal[] v)
      {
        if (v[1].signum() == 0)
          throw ev.fail(FPErrorMsgToken.ERR_FML_VALID4.getMessage());
        // The remainder takes the sign of the dividend: MOD(-7, 3) is -1 and MOD(7, -3) is 1.
        return v[0].remainder(v[1]);
      }
    };
    new NumFunc("POWER", 2, 2)
    {
      // Computed in double, so precision beyond a double's is lost; POWER(-8, 0.5) gives NaN and
      // is rejected by finite.
      BigDecimal calc(FPNode.Eval ev, BigDecimal[] v) { return finite(ev, mName, Math.pow(v[0].doubleValue(), v[1].doubleValue())); }
    };
    new NumFunc("SQRT", 1, 1)
    {
      BigDecimal calc(FPNode.Eval ev, BigDecimal[] v) { return finite(ev, mName, Math.sqrt(v[0].doubleValue())); }
    };
    new FPFunction("MIN", 1, Integer.MAX_VALUE, SAME, A)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args) { return minMax(ev, args, false); }
    };
    new FPFunction("MAX", 1, Integer.MAX_VALUE, SAME, A)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args) { return minMax(ev, args, true); }
    };
    new StrFunc("LENGTH", 1, 1, N, S)
    {
      FPData calc(FPNode.Eval ev, String s, FPData[] v) { return FPData.createFromNumber(Integer.valueOf(s.length())); }
    };
    new StrFunc("UPPER", 1, 1, S, S)
    {
      FPData calc(FPNode.Eval ev, String s, FPData[] v) { return FPData.createString(s.toUpperCase(ev.mContext.getLocale())); }
    };
    new StrFunc("LOWER", 1, 1, S, S)
    {
      FPData calc(FPNode.Eval ev, String s, FPData[] v) { return FPData.createString(s.toLowerCase(ev.mContext.getLocale())); }
    };
    new StrFunc("TRIM", 1, 1, S, S)
    {
      FPData calc(FPNode.Eval ev, String s, FPData[] v) { return FPData.createString(s.trim()); }
    };
    // SUBSTR(s, start[, length]): start counts from 1
    new StrFunc("SUBSTR", 2, 3, S, S, N)
    {
      FPData calc(FPNode.Eval ev, String s, FPData[] v)
      {
        // Example SUBSTR("hello", 2, 3): from is 1, the end is min(1 + 3, 5) = 4, giving "ell". A
        // start past the end gives "". The long sum keeps a large length from overflowing.
        int start = intArg(ev, mName, ev.num(v[1]));
        int len = v.length > 2 ? intArg(ev, mName, ev.num(v[2])) : s.length();
        if (start < 1 || len < 0)
          throw ev.fail(FPErrorMsgToken.ERR_FML_VALID8.getMessage(mName, start < 1 ? "start " + start : "length " + len));
        int from = Math.min(start - 1, s.length());
        return FPData.createString(s.substring(from, (int) Math.min((long) from + len, s.length())));
      }
    };
    new StrFunc("REPLACE", 3, 3, S, S)
    {
      // String.replace swaps every occurrence, as literal text rather than a pattern.
      FPData calc(FPNode.Eval ev, String s, FPData[] v) { return FPData.createString(s.replace(ev.str(v[1]), ev.str(v[2]))); }
    };
    // INSTR(s, t): position (from 1) of t in s, 0 if absent
    new StrFunc("INSTR", 2, 2, N, S)
    {
      // indexOf gives -1 when t is absent, so the +1 turns that into 0 and a match at the start
      // into 1.
      FPData calc(FPNode.Eval ev, String s, FPData[] v) { return FPData.createFromNumber(Integer.valueOf(s.indexOf(ev.str(v[1])) + 1)); }
    };
    // CONCAT ignores nulls
    new FPFunction("CONCAT", 1, Integer.MAX_VALUE, S, A)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args)
      {
        StringBuilder sb = new StringBuilder();
        for (FPNode arg : args)
        {
          FPData v = arg.eval(ev);
          if (!v.isNull())
            sb.append(ev.str(v));
        }
        // When every argument is null the result is the empty string, not a null string.
        return FPData.createString(sb.toString());
      }
    };
    // IF(condition, then, else): a null condition takes the else branch; only one branch is computed
    new FPFunction("IF", 3, 3, SAME, B, A)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args)
      {
        Boolean c = ev.bool(args[0].eval(ev));
        // ev.bool may give null for a null or unreadable condition; both count as false here.
        return (c != null && c.booleanValue()) ? args[1].eval(ev) : args[2].eval(ev);
      }
    }.sameFrom(1);
    new FPFunction("ISNULL", 1, 1, B, A)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args) { return FPData.createFromBoolean(args[0].eval(ev).isNull()); }
    };
    new FPFunction("NVL", 2, 2, SAME, A)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args)
      {
        FPData v = args[0].eval(ev);
        return v.isNull() ? args[1].eval(ev) : v;
      }
    };
    new FPFunction("TO_NUMBER", 1, 1, N, A)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args)
      {
        FPData v = args[0].eval(ev);
        // Surrounding spaces are trimmed first because checkIsNumber allows no spaces, so " 12 "
        // becomes the number 12.
        if (v.getType() == S && !v.isNull())
          v = FPData.createFromString(v.getValueAsString().trim());
        return FPData.createFromNumber(ev.num(v));
      }
    };
    // TO_CHAR(x[, format]): DecimalFormat pattern for numbers, SimpleDateFormat pattern for dates
    new FPFunction("TO_CHAR", 1, 2, S, A, S)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args)
      {
        FPData v = args[0].eval(ev);
        // The format argument is computed even when the value is null.
        String fmt = args.length > 1 ? ev.str(args[1].eval(ev)) : null;
        if (v.isNull())
          return FPData.NULL_STRING;
        try
        {
          if (v.getType() == D)
          {
            SimpleDateFormat sdf = new SimpleDateFormat(fmt != null ? fmt : "yyyy-MM-dd", ev.mContext.getLocale());
            sdf.setTimeZone(ev.mContext.getTimeZone());
            return FPData.createString(sdf.format(v.getValueAsDate()));
          }
          // A number given a format is formatted with the context locale's symbols, so "#,##0.00"
          // turns 1234.5 into "1,234.50" in an en_US context. Numbers without a format, strings
          // and booleans fall through to their plain text.
          if (v.getType() == N && fmt != null)
            return FPData.createString(new DecimalFormat(fmt, DecimalFormatSymbols.getInstance(ev.mContext.getLocale()))
                                         .format(v.getValueAsBigDecimal()));
        }
        catch (IllegalArgumentException e)
        {
          // An unusable pattern from either formatter is reported with the pattern itself.
          throw ev.fail(FPErrorMsgToken.ERR_FML_VALID8.getMessage(mName, fmt));
        }
        return FPData.createString(v.getValueAsString());
      }
    };
    new StrFunc("TO_DATE", 1, 2, D, S)
    {
      FPData calc(FPNode.Eval ev, String s, FPData[] v)
      {
        Date d = ev.parseDate(s, v.length > 1 ? ev.str(v[1]) : null);
        if (d == null)
          throw ev.fail(FPErrorMsgToken.ERR_FML_VALID6.getMessage(s));
        return FPData.createFromDate(d);
      }
    };
    new FPFunction("NOW", 0, 0, D)
    {
      // The current instant; the context time zone only matters once the date is formatted or
      // split into parts.
      FPData eval(FPNode.Eval ev, FPNode[] args) { return FPData.createFromDate(new Date()); }
    };
    // TODAY(): midnight of the current day in the context's time zone
    new FPFunction("TODAY", 0, 0, D)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args)
      {
        // The calendar starts at the current time in the context's zone; clearing the time fields
        // leaves that day's midnight there.
        Calendar cal = calendar(ev);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return FPData.createFromDate(cal.getTime());
      }
    };
    new FPFunction("DATE", 3, 3, D, N)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args)
      {
        int[] ymd = new int[3];
        for (int i = 0; i < 3; i++)
        {
          BigDecimal v = ev.num(args[i].eval(ev));
          if (v == null)
            return FPData.NULL_DATE;
          ymd[i] = intArg(ev, mName, v);
        }
        Calendar cal = calendar(ev);
        // clear() zeroes the time fields, so the result is midnight in the context zone. With
        // leniency off, getTime throws for month 13 or a day past the month's end instead of
        // rolling over, and that case is reported with the numbers as given.
        cal.clear();
        cal.setLenient(false);
        try
        {
          cal.set(ymd[0], ymd[1] - 1, ymd[2]);
          return FPData.createFromDate(cal.getTime());
        }
        catch (IllegalArgumentException e)
        {
          throw ev.fail(FPErrorMsgToken.ERR_FML_VALID8.getMessage(mName, ymd[0] + "-" + ymd[1] + "-" + ymd[2]));
        }
      }
    };
    new FPFunction("YEAR", 1, 1, N, D)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args) { return datePart(ev, args[0], Calendar.YEAR); }
    };
    new FPFunction("MONTH", 1, 1, N, D)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args) { return datePart(ev, args[0], Calendar.MONTH); }
    };
    new FPFunction("DAY", 1, 1, N, D)
    {
      FPData eval(FPNode.Eval ev, FPNode[] args) { return datePart(ev, args[0], Calendar.DAY_OF_MONTH); }
    };
  }

  /**
   * Converts a double result back to BigDecimal, reporting NaN or an infinity (SQRT(-1), POWER(0,
   * -1)) as a result that is not a finite number.
   */
  private static BigDecimal finite(FPNode.Eval ev, String fn, double d)
  {
    if (Double.isNaN(d) || Double.isInfinite(d))
      throw ev.fail(FPErrorMsgToken.ERR_FML_VALID10.getMessage(fn));
    return BigDecimal.valueOf(d);
  }
}

/*
 * Represents a parsed formula as a tree of nodes that supports two passes. inferType works
 * bottom-up to find a static result type, appending type-fault messages to a list and using
 * TYPE_ANY where the type depends on run-time values. eval works through the tree with an Eval
 * that carries the context and the error list and produces an FPData. A run-time error is recorded
 * by Eval.fail, and the Failure it returns is thrown to unwind the whole computation. Null
 * operands mostly give a typed null result rather than an error.
 */
package oracle.xdo.common.formula2;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A node of a parsed formula. inferType reports the type a node gives (TYPE_ANY when it is known
 * only at run time) and adds the type faults it sees; eval computes the value.
 */
abstract class FPNode
{
  /**
   * Fixed at 86,400,000 ms, so adding one day adds exactly that much absolute time, and a date
   * difference is divided by it to get days.
   */
  static final long DAY_MILLIS = 24L * 3600L * 1000L;

  /**
   * Reports type faults into errors instead of throwing, and still returns a type so checking of
   * the rest of the tree goes on.
   */
  abstract int inferType(List<String> errors);

  abstract FPData eval(Eval ev);

  /** The state of one computation: context and the errors it adds. */
  static final class Eval
  {
    final FPContext mContext;
    final List<String> mErrors;

    Eval(FPContext context, List<String> errors)
    {
      mContext = context;
      mErrors = errors;
    }

    /** Records the message and stops the computation. */
    RuntimeException fail(String msg)
    {
      // The message is added before the Failure is built, and callers write "throw ev.fail(...)"
      // so the compiler sees that the branch ends.
      mErrors.add(msg);
      return new Failure();
    }

    /**
     * A null FPData maps to Java null so callers can return a typed null, while a non-null value
     * with no numeric form (such as 'abc') stops the computation with VALID5.
     */
    BigDecimal num(FPData d)
    {
      if (d.isNull())
        return null;
      BigDecimal bd = d.getValueAsBigDecimal();
      if (bd == null)
        throw fail(FPErrorMsgToken.ERR_FML_VALID5.getMessage(d.getValueAsString()));
      return bd;
    }

    Boolean bool(FPData d)
    {
      // Same split as num: a null value gives Java null, and a value with no boolean form fails
      // with VALID7.
      if (d.isNull())
        return null;
      Boolean b = d.getValueAsBoolean();
      if (b == null)
        throw fail(FPErrorMsgToken.ERR_FML_VALID7.getMessage(d.getValueAsString()));
      return b;
    }

    /**
     * Has no null check; the concatenation code tests isNull before calling it.
     */
    String str(FPData d)
    {
      return d.getValueAsString();
    }

    /** A date, or a string in ISO form (yyyy-MM-dd, optionally with 'T'HH:mm:ss) read in the context's zone. */
    Date date(FPData d)
    {
      if (d.isNull())
        return null;
      Date date = d.getValueAsDate();
      // Only strings get the ISO fallback, and any other type that yields no Date fails with
      // VALID6.
      if (date == null && d.getType() == FPData.TYPE_STRING)
        date = parseDate(d.getValueAsString(), null);
      if (date == null)
        throw fail(FPErrorMsgToken.ERR_FML_VALID6.getMessage(d.getValueAsString()));
      return date;
    }

    Date parseDate(String s, String pattern)
    {
      // With no pattern, the date-time form is tried first; a date-only string fails it and then
      // matches "yyyy-MM-dd".
      String[] patterns = (pattern != null) ? new String[] {pattern}
                          : new String[] {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
      for (String p : patterns)
      {
        SimpleDateFormat sdf = new SimpleDateFormat(p, mContext.getLocale());
        sdf.setTimeZone(mContext.getTimeZone());
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // over.
        sdf.setLenient(false);
        try
        {
          // The ParsePosition overload returns null on failure instead of throwing ParseException,
          // and the index check rejects trailing text such as a zone suffix after the seconds.
          java.text.ParsePosition pos = new java.text.ParsePosition(0);
          Date date = sdf.parse(s, pos);
          if (date != null && pos.getIndex() == s.length())
            return date;
        }
        catch (IllegalArgumentException e)
        {
          throw fail(FPErrorMsgToken.ERR_FML_VALID8.getMessage("TO_DATE", e.getMessage()));
        }
      }
      // Null lets date() report VALID6 quoting the original text.
      return null;
    }
  }

  /** Thrown to stop a computation whose error is already recorded. */
  static final class Failure extends RuntimeException
  {
    Failure()
    {
      // No stack trace is captured, so unwinding a failed computation stays cheap.
      super(null, null, false, false);
    }
  }

  static final class Literal extends FPNode
  {
    private final FPData mValue;

    Literal(FPData value)
    {
      mValue = value;
    }

    int inferType(List<String> errors)
    {
      // A null literal such as NULL reports TYPE_ANY, so it fits any expected type.
      return mValue.isNull() ? FPData.TYPE_ANY : mValue.getType();
    }

    FPData eval(Eval ev)
    {
      return mValue;
    }
  }

  static final class Var extends FPNode
  {
    private final FPVariable mVar;

    Var(FPVariable var)
    {
      mVar = var;
    }

    int inferType(List<String> errors)
    {
      FPData v = mVar.getValue();
      // The type comes from the value the variable holds when validate runs; an unset or null
      // value counts as TYPE_ANY.
      return (v == null || v.isNull()) ? FPData.TYPE_ANY : v.getType();
    }

    FPData eval(Eval ev)
    {
      FPData v = mVar.getValue();
      // An unset variable (Java null) is an error at run time, while an FPData null value passes
      // through and yields null results.
      if (v == null)
        throw ev.fail(FPErrorMsgToken.ERR_FML_VALID12.getMessage(mVar.getName()));
      return v;
    }
  }

  static final class Unary extends FPNode
  {
    private final String mOp;
    private final FPNode mArg;

    Unary(String op, FPNode arg)
    {
      mOp = op;
      mArg = arg;
    }

    int inferType(List<String> errors)
    {
      int t = mArg.inferType(errors);
      // NOT wants a boolean; unary '-' and '+' want a number. The wanted type is returned even
      // after a fault so that checking goes on.
      int want = "NOT".equals(mOp) ? FPData.TYPE_BOOLEAN : FPData.TYPE_NUMERIC;
      checkOperand(mOp, t, want, errors);
      return want;
    }

    FPData eval(Eval ev)
    {
      FPData v = mArg.eval(ev);
      if ("NOT".equals(mOp))
      {
        Boolean b = ev.bool(v);
        return b == null ? FPData.NULL_BOOLEAN : FPData.createFromBoolean(!b);
      }
      BigDecimal n = ev.num(v);
      if (n == null)
        return FPData.NULL_NUMERIC;
      return FPData.createFromNumber("-".equals(mOp) ? n.negate() : n);
    }
  }

  static void checkOperand(String op, int type, int want, List<String> errors)
  {
    // TYPE_ANY never counts as a fault, so unknown types are left to the run-time checks.
    if (type != FPData.TYPE_ANY && type != want)
      errors.add(FPErrorMsgToken.ERR_FML_VALID2.getMessage(op, FPData.typeName(type)));
  }

  static final class Binary extends FPNode
  {
    private final String mOp;
    private final FPNode mLeft;
    private final FPNode mRight;

    Binary(String op, FPNode left, FPNode right)
    {
      mOp = op;
      mLeft = left;
      mRight = right;
    }

    int inferType(List<String> errors)
    {
      int lt = mLeft.inferType(errors);
      int rt = mRight.inferType(errors);
      switch (mOp)
      {
        case "AND":
        case "OR":
          checkOperand(mOp, lt, FPData.TYPE_BOOLEAN, errors);
          checkOperand(mOp, rt, FPData.TYPE_BOOLEAN, errors);
          return FPData.TYPE_BOOLEAN;
        // Comparisons accept any operand types, because compare picks the method from the run-time
        // types.
        case "=": case "<>": case "<": case "<=": case ">": case ">=":
          return FPData.TYPE_BOOLEAN;
        // Concatenation accepts any types and always gives text.
        case "&":
          return FPData.TYPE_STRING;
        case "+":
        case "-":
          // A left date allows date - date (numeric days) and date ± number (a date); date + date
          // is flagged.
          if (lt == FPData.TYPE_DATE)
          {
            if (rt == FPData.TYPE_DATE)
              return "-".equals(mOp) ? FPData.TYPE_NUMERIC : badOperand(rt, errors);
            checkOperand(mOp, rt, FPData.TYPE_NUMERIC, errors);
            // For date - unknown the result may be days or a date, so it stays ANY; date + unknown
            // can only be a date.
            return (rt == FPData.TYPE_ANY && "-".equals(mOp)) ? FPData.TYPE_ANY : FPData.TYPE_DATE;
          }
          // number + date is a date; number - date falls through to the default branch, where the
          // right date is flagged.
          if (rt == FPData.TYPE_DATE && "+".equals(mOp))
          {
            checkOperand(mOp, lt, FPData.TYPE_NUMERIC, errors);
            return FPData.TYPE_DATE;
          }
          // Only '-' gets here, and unknown - date can only be valid as date - date, which gives
          // numeric days.
          if (rt == FPData.TYPE_DATE && lt == FPData.TYPE_ANY)
            return FPData.TYPE_NUMERIC;
          // fall through
        default:
          checkOperand(mOp, lt, FPData.TYPE_NUMERIC, errors);
          checkOperand(mOp, rt, FPData.TYPE_NUMERIC, errors);
          // With + or -, an unknown operand might turn out to be a date, so the result stays ANY;
          // * / % ^ always give a number.
          return (lt == FPData.TYPE_ANY || rt == FPData.TYPE_ANY) && ("+".equals(mOp) || "-".equals(mOp))
                 ? FPData.TYPE_ANY : FPData.TYPE_NUMERIC;
      }
    }

    private int badOperand(int type, List<String> errors)
    {
      errors.add(FPErrorMsgToken.ERR_FML_VALID2.getMessage(mOp, FPData.typeName(type)));
      return FPData.TYPE_NUMERIC;
    }

    FPData eval(Eval ev)
    {
      // AND and OR evaluate their own operands so that the right side can be skipped.
      if ("AND".equals(mOp) || "OR".equals(mOp))
        return logic(ev);
      // Both sides are evaluated left to right before the operator runs, so an error on either
      // side stops the computation.
      FPData l = mLeft.eval(ev);
      FPData r = mRight.eval(ev);
      switch (mOp)
      {
        case "&":
          // A null side adds empty text, so 'a' & NULL gives "a"; the result is never null.
          return FPData.createString((l.isNull() ? "" : ev.str(l)) + (r.isNull() ? "" : ev.str(r)));
        case "=": case "<>": case "<": case "<=": case ">": case ">=":
          return compareOp(ev, l, r);
        default:
          return arithmetic(ev, l, r);
      }
    }

    /** Three-valued: false wins for AND, true wins for OR, otherwise null gives null. */
    private FPData logic(Eval ev)
    {
      boolean isAnd = "AND".equals(mOp);
      Boolean l = ev.bool(mLeft.eval(ev));
      // A decisive left value (false for AND, true for OR) returns at once, so the right side is
      // not evaluated and its errors are not raised.
      if (l != null && l.booleanValue() != isAnd)
        return FPData.createFromBoolean(l);
      Boolean r = ev.bool(mRight.eval(ev));
      // The right side can decide even when the left is null: NULL AND FALSE gives false.
      if (r != null && r.booleanValue() != isAnd)
        return FPData.createFromBoolean(r);
      if (l == null || r == null)
        return FPData.NULL_BOOLEAN;
      // Both sides are non-null and equal to the neutral value, so AND gives true and OR gives
      // false.
      return FPData.createFromBoolean(isAnd);
    }

    private FPData compareOp(Eval ev, FPData l, FPData r)
    {
      Integer c = compare(ev, l, r);
      // Null when either side is null, so NULL = NULL gives a null boolean rather than true.
      if (c == null)
        return FPData.NULL_BOOLEAN;
      int cmp = c.intValue();
      boolean result;
      switch (mOp)
      {
        case "=": result = cmp == 0; break;
        case "<>": result = cmp != 0; break;
        case "<": result = cmp < 0; break;
        case "<=": result = cmp <= 0; break;
        case ">": result = cmp > 0; break;
        default: result = cmp >= 0; break;
      }
      return FPData.createFromBoolean(result);
    }

    private FPData arithmetic(Eval ev, FPData l, FPData r)
    {
      boolean lDate = l.getType() == FPData.TYPE_DATE;
      boolean rDate = r.getType() == FPData.TYPE_DATE;
      if ((lDate || rDate) && ("+".equals(mOp) || "-".equals(mOp)))
        return dateArithmetic(ev, l, r, lDate, rDate);
      BigDecimal a = ev.num(l);
      BigDecimal b = ev.num(r);
      if (a == null || b == null)
        return FPData.NULL_NUMERIC;
      switch (mOp)
      {
        case "+": return FPData.createFromNumber(a.add(b));
        case "-": return FPData.createFromNumber(a.subtract(b));
        case "*": return FPData.createFromNumber(a.multiply(b));
        case "/":
          if (b.signum() == 0)
            throw ev.fail(FPErrorMsgToken.ERR_FML_VALID4.getMessage());
          // DECIMAL128 rounds to 34 digits, so 1/3 gives a rounded quotient instead of the
          // ArithmeticException an exact divide throws.
          return FPData.createFromNumber(a.divide(b, MathContext.DECIMAL128));
        case "%":
          if (b.signum() == 0)
            throw ev.fail(FPErrorMsgToken.ERR_FML_VALID4.getMessage());
          // The remainder takes the dividend's sign: -7 % 3 gives -1.
          return FPData.createFromNumber(a.remainder(b));
        default: // "^"
          // Computed in double, so precision is that of double; for example (-8)^(1/3) is NaN and
          // fails with VALID10.
          double p = Math.pow(a.doubleValue(), b.doubleValue());
          if (Double.isNaN(p) || Double.isInfinite(p))
            throw ev.fail(FPErrorMsgToken.ERR_FML_VALID10.getMessage(mOp));
          return FPData.createFromNumber(Double.valueOf(p));
      }
    }

    /** date + days, days + date, date - days, date - date (days, with fraction). */
    private FPData dateArithmetic(Eval ev, FPData l, FPData r, boolean lDate, boolean rDate)
    {
      if (lDate && rDate)
      {
        // Only date + date reaches this branch as an error, since the op is + or -.
        if (!"-".equals(mOp))
          throw ev.fail(FPErrorMsgToken.ERR_FML_VALID2.getMessage(mOp, "date"));
        Date a = ev.date(l), b = ev.date(r);
        if (a == null || b == null)
          return FPData.NULL_NUMERIC;
        // The difference in days keeps its fraction: two times 36 hours apart give 1.5. The
        // quotient is rounded to 16 digits.
        return FPData.createFromNumber(BigDecimal.valueOf(a.getTime() - b.getTime())
                 .divide(BigDecimal.valueOf(DAY_MILLIS), MathContext.DECIMAL64));
      }
      // number - date is rejected; only date - number is allowed.
      if (rDate && "-".equals(mOp))
        throw ev.fail(FPErrorMsgToken.ERR_FML_VALID2.getMessage(mOp, "date"));
      Date d = ev.date(lDate ? l : r);
      BigDecimal days = ev.num(lDate ? r : l);
      if (d == null || days == null)
        return FPData.NULL_DATE;
      // Fractional days are rounded half-up to whole milliseconds: 0.5 days adds 43,200,000 ms.
      long delta = days.multiply(BigDecimal.valueOf(DAY_MILLIS)).setScale(0, RoundingMode.HALF_UP).longValue();
      return FPData.createFromDate(new Date(d.getTime() + ("-".equals(mOp) ? -delta : delta)));
    }
  }

  /**
   * Compares two values: numbers (or a number and a numeric string) by value, dates (or a date and
   * an ISO date string) by time, booleans false before true, anything else as text. null when
   * either side is null.
   */
  static Integer compare(Eval ev, FPData l, FPData r)
  {
    if (l.isNull() || r.isNull())
      return null;
    int lt = l.getType(), rt = r.getType();
    // If either side is a number, both are tried as numbers, so 10 vs '9' compares 10 > 9 rather
    // than as text. When either conversion fails, the code falls through to the later checks.
    if (lt == FPData.TYPE_NUMERIC || rt == FPData.TYPE_NUMERIC)
    {
      BigDecimal a = l.getValueAsBigDecimal(), b = r.getValueAsBigDecimal();
      if (a != null && b != null)
        return Integer.valueOf(a.compareTo(b));
    }
    if (lt == FPData.TYPE_DATE || rt == FPData.TYPE_DATE)
      return Integer.valueOf(ev.date(l).compareTo(ev.date(r)));
    if (lt == FPData.TYPE_BOOLEAN && rt == FPData.TYPE_BOOLEAN)
      return Integer.valueOf(l.getValueAsBoolean().compareTo(r.getValueAsBoolean()));
    // Falls back to case-sensitive String.compareTo, which orders by UTF-16 code units.
    return Integer.valueOf(l.getValueAsString().compareTo(r.getValueAsString()));
  }

  static final class Call extends FPNode
  {
    private final FPFunction mFunc;
    private final FPNode[] mArgs;

    Call(FPFunction func, FPNode[] args)
    {
      mFunc = func;
      mArgs = args;
    }

    int inferType(List<String> errors)
    {
      int[] types = new int[mArgs.length];
      for (int i = 0; i < mArgs.length; i++)
        types[i] = mArgs[i].inferType(errors);
      // Argument types are inferred first, reporting their own faults, and then the function
      // checks the types it is given.
      return mFunc.inferType(types, errors);
    }

    FPData eval(Eval ev)
    {
      // The function receives the unevaluated nodes, so it decides which arguments are evaluated
      // and in what order.
      return mFunc.eval(ev, mArgs);
    }
  }
}

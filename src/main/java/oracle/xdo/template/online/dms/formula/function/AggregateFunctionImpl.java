package oracle.xdo.template.online.dms.formula.function;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

/**
 * The aggregates SUM, AVG, COUNT, COUNTD, MAX, MIN, FIRST and LAST over the rows of a group, and
 * the running and moving aggregates (RSUM, RCOUNT, RMAX, RMIN, MSUM, MAVG). Bound to a data grid,
 * the running ones rewrite the grid's measure column; otherwise they fold the rows like their plain
 * counterpart.
 */
class AggregateFunctionImpl extends AggregateFunction
{
  /**
   * Values seen by COUNTD. Created on the first non-blank value and dropped by initialize(), so an
   * empty group counts 0.
   */
  private Set<Object> mDistinct = null;
  /**
   * The running maximum or minimum. It means nothing until the first value, so the comparisons
   * below are guarded by first.
   */
  private double mExtreme = 0;

  AggregateFunctionImpl(Token.TYPE type, List<Expression> subExpressions, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    super(type, subExpressions, ctx);
  }

  @Override
  void initialize()
  {
    _initialize();
    // Cleared after _initialize() so that a new group keeps no distinct values or extreme from the
    // previous one.
    mDistinct = null;
    mExtreme = 0;
  }

  @Override
  public void increment(Object value)
  {
    if (FunctionLibrary.isNullValue(value))
      value = null;
    // Read before preIncrement() runs, so it describes the state before this value.
    boolean first = mCount == 0;
    // Blank values, and values that preIncrement() refuses, leave the sum and extreme unchanged.
    if (!preIncrement(value) || value == null)
      return;
    switch (mType)
    {
      case COUNT:
      case RCOUNT:
        break;
      case COUNTD:
        if (mDistinct == null)
          mDistinct = new HashSet<Object>();
        // Numbers are stored as Double, so an Integer 2 and a Double 2.0 count as one distinct
        // value.
        mDistinct.add(value instanceof Number ? (Object)((Number)value).doubleValue() : value);
        break;
      case MAX:
      case RMAX:
        {
          double v = ((Number)value).doubleValue();
          // Taking the first value as it stands keeps a maximum of negative numbers from sticking
          // at the initial 0.
          if (first || v > mExtreme)
            mExtreme = v;
          mDoubleValue = mExtreme;
        }
        break;
      case MIN:
      case RMIN:
        {
          double v = ((Number)value).doubleValue();
          if (first || v < mExtreme)
            mExtreme = v;
          mDoubleValue = mExtreme;
        }
        break;
      default: // SUM, AVG and the running sums and averages
        // Non-numeric values add nothing to a sum.
        if (value instanceof Number)
          mDoubleValue += ((Number)value).doubleValue();
        break;
    }
  }

  @Override
  public Number getValue()
  {
    switch (mType)
    {
      case COUNT:
      case RCOUNT:
        return mCount;
      case COUNTD:
        return mDistinct == null ? 0 : mDistinct.size();
      case AVG:
      case MAVG:
        // A group with no counted rows averages to null, not 0. For 10, 20 and 30 the result is 60
        // / 3 = 20.
        return mCount == 0 ? null : mDoubleValue / mCount;
      case MAX:
      case MIN:
      case RMAX:
      case RMIN:
        // With no rows there is no extreme, so the result is null rather than the initial 0.
        return mCount == 0 ? null : mDoubleValue;
      default:
        return mDoubleValue;
    }
  }

  @Override
  public Object evaluate() throws FormulaException
  {
    if (mType == Token.TYPE.FIRST || mType == Token.TYPE.LAST)
      return getFirstOrLast(mType == Token.TYPE.FIRST);
    return super.evaluate();
  }
}

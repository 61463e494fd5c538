package oracle.xdo.template.mobile.dms.common.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.XDODmsException;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.FormulaException;

/**
 * Collects the unary aggregations (SUM, COUNT, COUNT_DISTINCT, MAX, MIN, AVG over one field) that a
 * set of value expressions needs, once each, under their aggregation IDs such as
 * SUM_/ROWSET/ROW/AMOUNT; DMSDataUtil.evaluateUnaryAggregators runs them over a group's rows.
 */
public class DataAggregator implements IData
{
  private final List<IValueExpression> mExpressions;
  private final Map<String, Operator> mUnaryAggregators = new LinkedHashMap<String, Operator>();
  private List<Expression> mFormulas = null;

  public DataAggregator(List<IValueExpression> expressions)
  {
    mExpressions = expressions;
    for (IValueExpression expr : expressions)
      collect(expr);
  }

  private void collect(IValueExpression expr)
  {
    if (expr == null)
      return;
    // Positional aggregations are never cached. Each aggregation ID is kept once, with the functor
    // type of the first expression that names it.
    if (expr.isUnaryAggregation() && !expr.isPositional())
    {
      String id = expr.getUnaryAggregationID();
      if (!mUnaryAggregators.containsKey(id))
        mUnaryAggregators.put(id, new Operator(expr.getFunctorType()));
    }
    Set<IValueExpression> subs = expr.getSubAggregations();
    if (subs != null)
      for (IValueExpression sub : subs)
        if (sub != expr)
          collect(sub);
  }

  /**
   * An aggregator of formulas (a data query's datums): each one is evaluated over a group's rows
   * after populateCachedAggregates has run their aggregates over that group.
   */
  public static DataAggregator forFormulas(List<Expression> formulas)
  {
    // An empty expression list means no unary aggregators; only the formulas matter.
    DataAggregator aggr = new DataAggregator(new ArrayList<IValueExpression>());
    aggr.mFormulas = formulas;
    return aggr;
  }

  public List<Expression> getExpressions()
  {
    return mFormulas;
  }

  /** Runs the simple aggregates of each formula over the given rows (all rows when null). */
  public void populateCachedAggregates(List<Integer> indices) throws XDODmsException
  {
    // Only for aggregators made by forFormulas; otherwise mFormulas is null.
    for (Expression expr : mFormulas)
    {
      try
      {
        expr.getEvaluationContext().initializeOver(indices);
      }
      catch (FormulaException e)
      {
        throw new XDODmsException("Aggregates of " + expr.getEvaluationContext().getFormulaExpression() + " failed", e);
      }
    }
  }

  public List<IValueExpression> getValueExpressions()
  {
    return mExpressions;
  }

  /** Aggregation ID to its operator, in the order the expressions need them. */
  public Map<String, Operator> getUnaryAggregatorCache()
  {
    return mUnaryAggregators;
  }

  /**
   * Runs one aggregation over the given rows of a field (all rows when indices is null); empty
   * cells do not count. SUM, AVG, MAX and MIN give a Double (null when no value counted), the
   * counts an Integer.
   */
  public static void evaluate(Operator oper, IDataFieldView view, List<Integer> indices)
  {
    // The reset lets one Operator be reused for group after group.
    oper.reset();
    int cnt = indices != null ? indices.size() : view.size();
    for (int k = 0; k < cnt; k++)
    {
      int row = indices != null ? indices.get(k) : k;
      if (view.isEmptyOrNull(row))
        continue;
      oper.add(view.getValue(row));
    }
  }

  /** One aggregation and its running state. */
  public static class Operator
  {
    private final FUNC_TYPE mFuncType;
    private int mCount, mNumCount;
    private double mSum;
    private Double mMax, mMin;
    private final Set<Object> mDistinct = new HashSet<Object>();

    public Operator(FUNC_TYPE funcType)
    {
      mFuncType = funcType;
    }

    public FUNC_TYPE getFuncType()
    {
      return mFuncType;
    }

    void reset()
    {
      mCount = mNumCount = 0;
      mSum = 0;
      mMax = mMin = null;
      mDistinct.clear();
    }

    void add(Object value)
    {
      if (value == null)
        return;
      // Every non-null value counts for COUNT and COUNT_DISTINCT. Distinct values are found by
      // equals, so Integer 1 and Double 1.0 count as two.
      mCount++;
      mDistinct.add(value);
      double v;
      if (value instanceof Number)
        v = ((Number) value).doubleValue();
      else
      {
        try
        {
          v = Double.parseDouble(value.toString());
        }
        catch (NumberFormatException e)
        {
          // Non-numeric text counts but adds nothing to SUM, AVG, MAX and MIN: for "3", "x", 5
          // COUNT gives 3, SUM 8.0 and AVG 4.0.
          return;
        }
      }
      mNumCount++;
      mSum += v;
      // The first number seeds both the maximum and the minimum.
      mMax = (mMax == null || v > mMax) ? v : mMax;
      mMin = (mMin == null || v < mMin) ? v : mMin;
    }

    public Object getValue()
    {
      switch (mFuncType)
      {
        case COUNT: return mCount;
        case COUNT_DISTINCT: return mDistinct.size();
        case SUM: return mNumCount == 0 ? null : mSum;
        case AVG: return mNumCount == 0 ? null : mSum / mNumCount;
        case MAX: return mMax;
        case MIN: return mMin;
        default: return null;
      }
    }
  }
}

/*
 * Wraps an aggregate function as a numeric expression node and lets a node with one non-constant
 * terminal argument be served from a per-context cache of aggregate values. getCacheID decides
 * lazily whether the node qualifies and, if so, builds a key from the function name and the
 * argument text. evaluate then tries the cache under that key before computing the function.
 */
package oracle.xdo.template.online.dms.formula.impl;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.function.AggregateFunction;

public class AggregateFunctionExpression extends NumberFunctionExpression {
  AggregateFunction mAggregateFunction = null;
  boolean           bSimple            = false;
  String            mAggrCacheID       = null;
  String            mArgID             = null;

  public AggregateFunctionExpression(EvaluationContext ctx,
                                     AggregateFunction f) {
    super(ctx, f.getTokenType());
    mAggregateFunction = f;
  }

  /**
   * The key is built at most once. With a single constant argument the test is repeated on each
   * call and null is returned. Example: if getName() returns "sum" and the argument is "x", the
   * key is "sum_x".
   */
  public String getCacheID() {
    if (mAggrCacheID == null && !bSimple && mExprs.size() == 1 &&
      mExprs.get(0).isTerminal()) {
      if (!mExprs.get(0).isConstant()) {
        bSimple = true;
        mArgID = mExprs.get(0).getTerminalValue();
        mAggrCacheID = mAggregateFunction.getName() + "_" + mArgID;
      }
    }

    return mAggrCacheID;
  }

  public boolean isSimple() {
    return (getCacheID() != null);
  }

  public String getArgumentID() {
    return mArgID;
  }

  public AggregateFunction getFunction() {
    return mAggregateFunction;
  }

  /**
   * bSimple is set only inside getCacheID, so the cache is consulted only after getCacheID or
   * isSimple has run; a cache miss falls back to computing the function.
   */
  public void evaluate() throws FormulaException {
    if (bSimple) {
      mValue = mEvalContext.getCachedAggregateValue(mAggrCacheID);
      if (mValue == null) {
        mValue = mAggregateFunction.evaluate();
      }
    } else {
      mValue = mAggregateFunction.evaluate();
    }
  }

  public boolean isIntegral() {
    return mAggregateFunction.isIntergral();
  }

  public boolean isAggregation() {
    return true;
  }

  public ExpressionContext.DATA_TYPE getDataType() {
    return mAggregateFunction.getResultType();
  }
}

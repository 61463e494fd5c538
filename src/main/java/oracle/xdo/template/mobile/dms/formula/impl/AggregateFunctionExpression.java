/*
 * Wraps an aggregate function as a numeric expression node whose value comes either from that
 * function or from a value cached in the evaluation context. getCacheID decides lazily whether the
 * node is simple, meaning it has exactly one child that is a non-constant terminal. If it is,
 * getCacheID builds a cache key from the function name and that child's terminal text. evaluate
 * consults the cache only after getCacheID or isSimple has run, since only that call sets the
 * flag.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.function.AggregateFunction;

/**
 * Expression object in the aggregation expression tree
 */
public class AggregateFunctionExpression extends NumberFunctionExpression
{
	AggregateFunction 		mAggregateFunction = null;
	boolean	bSimple = false;
	String	mAggrCacheID = null;
	String	mArgID = null;

	public AggregateFunctionExpression(EvaluationContext ctx, AggregateFunction function) {
		super(ctx, function.getTokenType());

		mAggregateFunction = function;
	}

	public String getCacheID()
	{
		if ( mAggrCacheID == null && !bSimple ) {
			// simple aggregate
			if ( mExprs.size() == 1 ) {
				if ( mExprs.get(0).isTerminal() && !mExprs.get(0).isConstant() ) {
					bSimple = true;
					mArgID = mExprs.get(0).getTerminalValue();
					// For a function whose getName() returns SUM over a terminal child with text
					// Revenue, the key is SUM_Revenue.
					mAggrCacheID = mAggregateFunction.getName() + "_" + mArgID;
				}
			}
		}
		return mAggrCacheID;
	}

	public boolean isSimple()
	{
		return getCacheID() != null;
	}

	public String getArgumentID()
	{
		return mArgID;
	}

	public AggregateFunction getFunction()
	{
		return mAggregateFunction;
	}

	public void evaluate() throws FormulaException {

		// bSimple stays false until getCacheID finds a simple shape, so otherwise the function is
		// always evaluated.
		if ( bSimple ) {
			if ( ((EvaluationContextImpl)mEvalContext).hasCachedAggregateValue(mAggrCacheID) )
				mValue = mEvalContext.getCachedAggregateValue(mAggrCacheID);
			else {
				mValue = mAggregateFunction.evaluate();
			}
		}
		else
			mValue = mAggregateFunction.evaluate();
	}

	public boolean isIntegral()
	{
		return mAggregateFunction.isIntergral();
	}

	public boolean isAggregation() {
		return true;
	}

	public ExpressionContext.DATA_TYPE getDataType() {
		return mAggregateFunction.getResultType();
	}

}

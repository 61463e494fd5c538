/*
 * Wraps an analytic function as an expression node whose value is whatever that function's
 * evaluate returns. bindDataGrid passes the grid and column index to the function. For rank,
 * percent-rank, top-N and bottom-N tokens it also makes the grid sort on that one column. The
 * grouping flag is only stored and reported back, and the node counts as analytic, not as an
 * aggregation.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.BaseDataGrid;
import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.function.AnalyticFunction;

/**
 * Expression object in the Analytic-function expression tree
 */
public class AnalyticFunctionExpression extends Expression
{
	AnalyticFunction 		mAnalyticFunction = null;
	private boolean bIsGrouping = false;
	
	public AnalyticFunctionExpression(EvaluationContext ctx, AnalyticFunction function) {
		super(ctx, function.getTokenType());

		mAnalyticFunction = function;
	}

	/************ Grouping methods ***************/
	// marks whether this expression belongs to a group
	public void setGrouping(boolean isGrouping)
	{
		bIsGrouping = isGrouping;
		return;
	}
	
	public boolean isGrouping()
	{
		return bIsGrouping;
	}
	/************ End of Grouping methods ********/
	
	public void bindDataGrid(BaseDataGrid bdg, int datumIndex)
	{
		mAnalyticFunction.bindDataGrid(bdg, datumIndex);

		switch  ( mTokenType ) {
			case RANK: case PERCENT_RANK:
			case TOPN: case BOTTOMN:
				// ascending only for BOTTOMN, descending otherwise
				int direction = (mTokenType == Token.TYPE.BOTTOMN) ? 1 : -1;
				// A direction of 1 sorts ascending and -1 descending; for example, TOPN on column
				// 3 yields direction {-1} and sequence {3}.
				bdg.setSortDirection(new int[]{direction});
				bdg.setSortSequence(new int[]{datumIndex});
				break;

			default:
				break;
		}
	}

	public void evaluate() throws FormulaException {

		mValue = mAnalyticFunction.evaluate();
	}

	public boolean isIntegral()
	{
		return mAnalyticFunction.isIntergral();
	}

	public boolean isAggregation() {
		return false;
	}

	public ExpressionContext.DATA_TYPE getDataType() {
		return mAnalyticFunction.getResultType();
	}

	public boolean isAnalytic() {
		return true;
	}

	public void printExpression()
	{
	}

	public AnalyticFunction getFunction()
	{
		return mAnalyticFunction;
	}
}

package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.function.BaseFunction;

/**
 *  Conditional expression for dates
 *
 *	Format: {IF/DECODE(condition, datetime1, condition, datetime2, true, datetime3)
 */
public class DateConditionalExpression  extends DateExpression {

	BooleanExpression		mCondition = null;
	DateExpression			mExpr1 = null;
	DateExpression			mExpr2 = null;
	BaseFunction 			mBaseFunction = null;

	public DateConditionalExpression(EvaluationContext ctx, BaseFunction function ) {
		super(ctx, function.getTokenType());
		mBaseFunction = function;
	}

	/**
	 * ABSTRACT Methods from parent;
	 *  overriden with proper behaviors
	 */
	public void evaluate() {
		// Children are cached from the first call: 0 is the condition and 1 and 2 are the two
		// branches. No value is computed here.
		if(mCondition == null) {
			mCondition = (BooleanExpression)mExprs.get(0);
			mExpr1 = (DateExpression)mExprs.get(1);
			mExpr2 = (DateExpression)mExprs.get(2);
		}
	}

	public boolean isFunctionExpression(){
		return true;
	}
}

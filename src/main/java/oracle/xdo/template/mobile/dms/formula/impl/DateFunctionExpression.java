package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Function;
import oracle.xdo.template.mobile.dms.formula.function.DateFunction;

/**
 *  Expression class to implement Date functions
 */
public class DateFunctionExpression extends DateExpression {

	DateFunction mDateFunction = null;

	/**
	 * Constructor for date expression
	 * 
	 * @param ctx	parser objects
	 * @param function	the actual function
	 */
	public DateFunctionExpression(EvaluationContext ctx, Function function) {
		super(ctx, function.getTokenType());
		
		mDateFunction = (DateFunction)function;
	}
	
	/**
	 * ABSTRACT Methods from parent; overriden with proper behaviors
	 */
	public void evaluate() throws FormulaException{
		
		// A FormulaException is passed on, so the caller is told that evaluation failed.
		mValue = mDateFunction.evaluate();
	}

	public boolean isFunctionExpression(){
		return true;
	}

	public ExpressionContext.DATA_TYPE getDataType() {
		// The result type comes from the function rather than being fixed to DATE.
		return mDateFunction.getResultType();
	}
}

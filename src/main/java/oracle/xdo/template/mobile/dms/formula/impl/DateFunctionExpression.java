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
	public void evaluate() throws RuntimeException{
		
		// A FormulaException is only printed to the stack trace. mValue then keeps its earlier
		// value, and the caller is not told that evaluation failed.
		try {
		    mValue = mDateFunction.evaluate();
		} catch (FormulaException e) {
			e.printStackTrace();
		}
	}

	public boolean isFunctionExpression(){
		return true;
	}

	public ExpressionContext.DATA_TYPE getDataType() {
		// The result type comes from the function rather than being fixed to DATE.
		return mDateFunction.getResultType();
	}
}

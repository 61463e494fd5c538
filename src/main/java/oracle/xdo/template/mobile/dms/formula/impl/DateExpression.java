/*
 * Base for nodes that yield a date and report DATE as their type; a constant terminal is turned
 * into a Date at construction.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import java.util.Date;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.Token;

/**
 *  DateExpression class to implement various expressions for dates
 */
public abstract class DateExpression extends Expression {

	/**
	 *  constructor for Date Node
	 */
	public DateExpression(EvaluationContext ctx, Token.TYPE type) {
		super(ctx, type);
	}
	
	public DateExpression(EvaluationContext ctx, String terminalValue, boolean isConstant) {
		super(ctx, Token.TYPE._D, terminalValue, isConstant);
		if (bIsConstant) {
			// The constant text is read as milliseconds since the epoch, so 86400000 is one day
			// after it; text that is not a whole number throws NumberFormatException.
			mValue = new Date(Long.valueOf(terminalValue));
		}
	}
	
	/**
	 * ABSTRACT Methods from parent; 
	 *  overriden with proper behaviors
	 */
	public void printExpression(){
	}

	public ExpressionContext.DATA_TYPE getDataType() {
		return ExpressionContext.DATA_TYPE.DATE;
		
	}
	
	public boolean isIntegral() {
		return false;
	}
	
	public boolean isAggregation() {
		return false;
	}
}

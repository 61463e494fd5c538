/*
 * Base for nodes that yield a Boolean: a constant terminal is parsed once at construction, and
 * subclasses add evaluateWith, which tests a supplied value against the node and returns the
 * result.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token;

public abstract class BooleanExpression extends Expression {

	public BooleanExpression(EvaluationContext ctx, String terminalValue, boolean isConstant) {
		super(ctx, Token.TYPE._B, terminalValue, isConstant);
		
		if (bIsConstant) {
			// parseBoolean is true only for the text true in any case, so TRUE gives true while
			// yes or null gives false.
			mValue = Boolean.parseBoolean(terminalValue);
		}
	}

	/**
	 * Constructor for boolean operators and functions
	 * 
	 * @param ctx
	 * @param type
	 */
	public BooleanExpression(EvaluationContext ctx, Token.TYPE type) {
		super(ctx, type);
	}

	public abstract Boolean evaluateWith(Object arg) throws FormulaException;
	
	public void printExpression(){
	}

	public ExpressionContext.DATA_TYPE getDataType() {
		return ExpressionContext.DATA_TYPE.BOOLEAN;
	}

	public boolean isIntegral() {
		return false;
	}

	public boolean isAggregation() {
		return false;
	}
}

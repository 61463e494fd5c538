package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.function.BaseFunction;
import oracle.xdo.template.mobile.dms.formula.util.EvaluationException;
import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;

/**
 * Boolean Expression class to implement Boolean functions
 */
public class BooleanFunctionExpression extends BooleanExpression {

	BaseFunction mBaseFunction = null;

	/**
	 * Constructor for Boolean Function expression
	 *
	 * @param ctx	parser objects
	 * @param function	the actual function
	 */
	public BooleanFunctionExpression(EvaluationContext ctx, BaseFunction function) {
		super(ctx, function.getTokenType());

		mBaseFunction = function;
	}

	/**
	 * ABSTRACT Methods from parent;
	 *  overriden with proper behaviors
	 */
	public ExpressionContext.DATA_TYPE getDataType() {
		return ExpressionContext.DATA_TYPE.BOOLEAN;
	}

	public void evaluate() throws FormulaException{

		mValue = (Boolean)mBaseFunction.evaluate();
	}

	public void		printExpression() {
	}

	public boolean isFunctionExpression() {
		return true;
	}

	@Override
	public Boolean evaluateWith(Object arg) throws FormulaException {

		// A null argument counts as blank, and so does any argument whose string form is empty.
		if (mTokenType == Token.TYPE.ISBLANK || mTokenType == Token.TYPE.NOT_BLANK) {

			if (arg == null) {
				return mTokenType == Token.TYPE.ISBLANK ? Boolean.TRUE : Boolean.FALSE;
			}
			String t = arg.toString();

			if (mTokenType == Token.TYPE.ISBLANK) {
				return t.isEmpty() ? Boolean.TRUE : Boolean.FALSE;
			} else {
				return t.isEmpty() ? Boolean.FALSE : Boolean.TRUE;
			}
		}

		if (mTokenType == Token.TYPE.AND || mTokenType == Token.TYPE.OR) {

			// Starts from the identity value, TRUE for AND and FALSE for OR, so the loop only
			// needs to record the first deciding child.
			if(mExprs != null && mExprs.size() > 0) {
				mValue = (mTokenType ==  Token.TYPE.AND) ?  Boolean.TRUE : Boolean.FALSE;

				for (int i =0; i < mExprs.size(); i++) {
					Expression expr = mExprs.get(i);
					if (!(expr instanceof BooleanExpression)) {
						throw new EvaluationException(MessageUtil.format("EVAL_ERROR", mTokenType.name(), expr.getEvaluationContext().getExpressionText()));
					}

					// check each boolean expression, return immediately once first failure happens for AND
					// return first success for OR
					Boolean childResult = ((BooleanExpression)expr).evaluateWith(arg);

					// for AND, return false once sub condiction is false;
					// for OR, return true once subCondiction is true:
					if (mTokenType == Token.TYPE.AND) {
						// Each child's result is taken from the value returned by evaluateWith.
						if (!childResult) {
							mValue = Boolean.FALSE;
							break;
						}
					} else {
						if (childResult) {
							mValue = Boolean.TRUE;
							break;
						}
					}
				}
				return (Boolean) mValue;
			} else {
				// AND or OR with no children is rejected rather than returning the identity value.
				throw new EvaluationException(MessageUtil.format("EVAL_ERROR", mTokenType.name(), "The formula has fewer required arguments. "));
			}
		}

		// Only ISBLANK, NOT_BLANK, AND and OR can be evaluated with an external argument.
		throw new EvaluationException(MessageUtil.format("EVAL_ERROR", mTokenType.name(), "The formula is not supported for conditional highlight. "));
	}
}

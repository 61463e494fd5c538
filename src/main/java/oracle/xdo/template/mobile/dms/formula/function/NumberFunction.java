package oracle.xdo.template.mobile.dms.formula.function;

import java.util.List;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.Token.TYPE;

/**
 * Base class of math/statistical functions which support double result, this class provide common functionality and resource for above functions.
 *
 */  
public abstract class NumberFunction extends BaseFunction {

	/**
	 * Constructor.
	 *
	 * @param tokenType Expression token type
	 * @param subExpressions Sub expressions
	 * @param ctx Expression evaluation context
	 */
	protected NumberFunction(TYPE tokenType,
			List<Expression> subExpressions,
			EvaluationContext ctx) {
		super(tokenType, subExpressions, ctx);
		// The result type starts as DOUBLE; subclasses may reassign mResultType.
		mResultType = DATA_TYPE.DOUBLE;
	}

	/**
	 * Default constructor.
	 *
	 * @param name Function name
	 */
	protected NumberFunction(String name) {
		super(name);
		mResultType = DATA_TYPE.DOUBLE;
	}	
	
	/**
	 * Check if the result type is integral.
	 
	 * @return true for integral
	 */
	public abstract boolean isIntergral();
	
	
	@Override
	public DATA_TYPE getResultType() {
		return mResultType;
	}
 
}

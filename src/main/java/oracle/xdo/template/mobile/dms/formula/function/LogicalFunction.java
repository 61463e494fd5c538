package oracle.xdo.template.mobile.dms.formula.function;

import java.util.List;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Function.CATEGORY;
import oracle.xdo.template.mobile.dms.formula.Token.TYPE;
import oracle.xdo.template.mobile.dms.formula.util.InvalidArgumentException;

/**
 * Base class of logical functions, this class provide common functionality and resource for logical functions.
 */
public abstract class LogicalFunction extends BaseFunction {
	
	/**
	 * Constructor.
	 *
	 * @param tokenType Logical function type
	 * @param subExpressions Argument expression list
	 * @param ctx Evaluation context
	 * @throws InvalidArgumentException 
	 */
	protected LogicalFunction(TYPE tokenType, List<Expression> subExpressions, EvaluationContext ctx) throws InvalidArgumentException {
		// mType is set by the base constructor, and validateArguments depends on it.
		super(tokenType, subExpressions, ctx);
		validateArguments(subExpressions);
	}

	private void validateArguments(List<Expression> arguments) throws InvalidArgumentException {
		switch(mType) {
		case NOT:
			validateArgumentCount(arguments, 1, 1);
			validateArgumentType(arguments, 0, DATA_TYPE.BOOLEAN);
			break;
		case AND: // example: AND(logical1, logical2, ...)
		case OR: // example: OR(logical1, logical2, ...)
			// At least two operands; there is no upper bound beyond Integer.MAX_VALUE.
			validateArgumentCount(arguments, 2, Integer.MAX_VALUE);
			for(int i=0; i<arguments.size();i++)
				validateArgumentType(arguments,i, DATA_TYPE.BOOLEAN);
			break;
		case CASE: // example: CASE( value_expr, when1, result1, (when2, result2, ..., whenN, resultN, ) default )
			// Minimum of four arguments: value, one when/result pair, and a default.
			validateArgumentCount(arguments, 4, Integer.MAX_VALUE);
			DATA_TYPE when_exprType = getArgumentType(0);
			DATA_TYPE resultType = getArgumentType(2); // 1st result
			int numArgs = mArgExprs.size();
			// Odd indexes are when values checked against the value expression's type; even
			// indexes and the last one (the default) must match the first result type. Example
			// with 6 arguments: indexes 1 and 3 are when values, 2 and 4 are results, 5 is the
			// default.
			for(int i=1; i<numArgs; i++) {  // when: 2n + 1, result: 2n + 2, default: last
				int idx = i % 2;
				if ( idx == 0 || i== numArgs-1 ) { // result or default
					// Index 2 defines resultType, so checking it against itself is skipped.
					if  ( i != 2 )
						validateArgumentType(arguments, i, resultType);
				}
				else {
					validateArgumentType(arguments, i, when_exprType);
				}
			}
			break;
		case IF: // example: IF(logical_expr1, value1, (value2)) 
			validateArgumentCount(arguments, 2, 3);
			DATA_TYPE if_result_type= getArgumentType(1);
			validateArgumentType(arguments, 0, DATA_TYPE.BOOLEAN);
			if ( mArgExprs.size()==3 ) // has else
				validateArgumentType(arguments, 2, if_result_type);
			break;
		case IFBLANK: // example: IFBLANK(fieldName, value)
			validateArgumentCount(arguments, 2, 2);
			// The field is validated against the type of the fallback value, so both sides share
			// one type.
			validateArgumentType(arguments, 0, arguments.get(1).getDataType()); 
			break;
		case TRUE:
		case FALSE: 
			validateArgumentCount(arguments, 0, 0);
			break;
		}
	}

	@Override
	public CATEGORY getCategory() {
		return CATEGORY.LOGICAL;
	}
	
	@Override
	public DATA_TYPE getResultType() {
		if (mType == TYPE.IF || mType == TYPE.CASE || mType == TYPE.IFBLANK )
			try {
				// CASE takes its type from argument 2; IF and IFBLANK take it from argument 1.
				return (mType == TYPE.IF || mType == TYPE.IFBLANK)? getArgumentType(1) : getArgumentType(2);
			} catch (FormulaException e) {
				e.printStackTrace();
				return DATA_TYPE.GENERIC;
			}
		else {
			if ( mType == TYPE.EXEC )
				return DATA_TYPE.GENERIC;
			else if ( mType == TYPE.EXECB )
				return DATA_TYPE.BOOLEAN;
			else if ( mType == TYPE.EXECN )
				return DATA_TYPE.NUMBER;
			else if ( mType == TYPE.EXECT )
				return DATA_TYPE.TEXT;
			else if ( mType == TYPE.EXECD )
				return DATA_TYPE.DATE;
			else
				return DATA_TYPE.BOOLEAN;
		}
	}

}

/*
 * Checks argument counts for information functions when one is built, and reports each function's
 * result type. The constructor passes the type, arguments and context to the superclass and then
 * validates. getResultType picks a fixed type for most functions, but IFBLANK takes the type of
 * its second argument.
 */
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
 * Base class of information functions, this class provide common functionality and resource for information functions.
 */
public abstract class InformationFunction extends BaseFunction {

	/**
	 * Constructor.
	 *
	 * @param type Information function type
	 * @param subExpressions Argument expression list
	 * @param ctx Evaluation context
	 * @throws InvalidArgumentException
	 */
	protected InformationFunction(TYPE type, List<Expression> subExpressions, EvaluationContext ctx) throws InvalidArgumentException {
		super(type, subExpressions, ctx); 
		// Runs after the superclass constructor because the switch reads mType; a wrong count
		// throws InvalidArgumentException and the object is never created.
		validateArguments(subExpressions);
	}
	
	private void validateArguments(List<Expression> arguments) throws InvalidArgumentException {
		// The seven listed types each need exactly one argument; other types, such as IFBLANK or
		// BUCKET, get no count check here.
		switch(mType) {
		case ISBLANK:
		case ISNUMBER:
		case ISTEXT:
		case ISLOGICAL:
		case ISDATE:
		case T:
		case N:
			validateArgumentCount(arguments, 1, 1);
			break;
		}
	}

	@Override
	public CATEGORY getCategory() {
		return CATEGORY.INFORMATION;
	}
	
	@Override
	public DATA_TYPE getResultType() {
		switch (mType) {
		case T:
			return DATA_TYPE.TEXT;
		case N:
			return DATA_TYPE.NUMBER;
		case ROWID:
			return DATA_TYPE.INTEGER;
		// If reading the second argument's type fails, the stack trace is printed and BOOLEAN is
		// returned, as in the default case.
		case IFBLANK:
			try {
				return getArgumentType(1);
			} catch (FormulaException e) {
				e.printStackTrace();
				return DATA_TYPE.BOOLEAN;
			}
		case BUCKET:
			return DATA_TYPE.NUMBER;
		// The ISBLANK, ISNUMBER, ISTEXT, ISLOGICAL and ISDATE tests, and any other unlisted type,
		// report BOOLEAN.
		default:
			return DATA_TYPE.BOOLEAN;
		}
		
	}
	
}

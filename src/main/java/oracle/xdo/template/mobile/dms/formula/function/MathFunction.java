package oracle.xdo.template.mobile.dms.formula.function;

import java.math.BigDecimal;
import java.util.List;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Function.CATEGORY;
import oracle.xdo.template.mobile.dms.formula.Token.TYPE;
import oracle.xdo.template.mobile.dms.formula.util.InvalidArgumentException;

/**
 * Base class of math functions, this class provide common functionality and resource for math functions.
 */
public abstract class MathFunction extends NumberFunction {
	
	/**
	 * Holds the last rounded value so getValue can return it after round runs.
	 */
	Number mValue = Integer.valueOf(0);

	/**
	 * Default constructor.
	 *
	 * @param name The function name
	 */
	protected MathFunction(String name) {
		super(name);
	}

	protected MathFunction(TYPE type, List<Expression> subExpressions, EvaluationContext ctx) throws InvalidArgumentException {
		super(type, subExpressions, ctx);        
		validateArguments(subExpressions);
	}
	
	private void validateArguments(List<Expression> arguments) throws InvalidArgumentException {
		switch(mType) {
		case LOG:
		case LOG10:
		case SQRT:
		case FLOOR:
		case ABS:
		case CEILING:
		case EXP:
			validateArgumentCount(arguments, 1, 1);
			validateArgumentType(arguments, 0, DATA_TYPE.NUMBER);
			break;
		case MOD: // MOD(number, divisor)
		case POWER: // POWER(number, power)
		case ROUND:    // ROUND(number, n_digit)
		case ROUNDUP: 
		case ROUNDDOWN: 
			// Every function in this group also accepts a single argument.
			validateArgumentCount(arguments, 1, 2);
			validateArgumentType(arguments, 0, DATA_TYPE.NUMBER);
			if ( arguments.size() == 2 )
				validateArgumentType(arguments, 1, DATA_TYPE.NUMBER);
			break;
		}
	}

	@Override
	public boolean isIntergral() {
		return false;
	}
	
	/**
	 * Get the math function value.
	 
	 * @return The last rounded value
	 */
	public Number getValue() {
		return mValue;
	}
	
	/**
	 * Evaluate value of math function.
	 
	 * @param args Argument values
	 * @return Value of the math function
	 */
	public double evaluate(double... args) {
		// Subclasses override this; the base returns 0.0 whatever the arguments.
		return 0.0;
	}
	
 /**
  * Round the value of an expression.
  *
  * @param roundingMode Rounding mode - BigDecimal.ROUND_HALF_UP, BigDecimal.ROUND_UP or BigDecimal.ROUND_DOWN
  * @return the rounding result
  * @throws FormulaException
	 */
  protected Number round(int roundingMode) throws FormulaException {
	Object v1 = getArgumentValue(0);
	// With no digit argument the scale defaults to 0, so ROUND(2.5) gives 3 under ROUND_HALF_UP.
	Object v2 = (mArgExprs.size()>1) ? getArgumentValue(1) : Integer.valueOf(0);
	if ( v1 != null && v2  != null &&  !FunctionLibrary.isNullValue(v1) && (v1 instanceof Number) && (v2 instanceof Number) ) {  
		// Building the BigDecimal from the text form avoids binary artefacts, e.g. 2.675 rounds to
		// 2.68 and not 2.67.
		BigDecimal d = new BigDecimal(v1.toString());
		mValue = d.setScale(((Number) v2).intValue(), roundingMode);
		return mValue;
	} else {
		// Null, non-numeric or non-Integer scale inputs come back unrounded, and mValue keeps its
		// previous value.
		return (Number) v1;
	}
  }

  @Override
  public Object evaluate() throws FormulaException {
	  int cnt = mArgExprs.size();
	  double result = 0.0d;
	  try {
		  // Only one or two arguments are evaluated; any other count returns 0.0.
		  switch(cnt) {
		  case 1:
			  Expression expr1 = mArgExprs.get(0);
			  expr1.evaluate();
			  Number n1 = (Number)expr1.getValue();
			  result = evaluate(n1.doubleValue());
			  break;
		  case 2:
			  expr1 = mArgExprs.get(0);
			  expr1.evaluate();
			  n1 = (Number)expr1.getValue();
			  Expression expr2 = mArgExprs.get(1);
			  expr2.evaluate();
			  Number n2 = (Number)expr2.getValue();
			  
			  result = evaluate(n1.doubleValue(), n2.doubleValue());
			  break;
	  	  }
	  } catch(Exception ex) {
		  // A null or non-Number argument value triggers a ClassCastException or
		  // NullPointerException, which is wrapped here.
		  throw new FormulaException("Math function only accepts argument of number type.", ex);
	  }
	  return (Number)result;
  }

  @Override
  public CATEGORY getCategory() {
	  return CATEGORY.MATH;
  }
}

/*
 * Base for numeric math functions: the constructor checks for one or two number arguments, and
 * evaluate() computes the argument expressions and hands their double values to
 * evaluate(double...). round gives a BigDecimal result with a chosen scale and rounding mode.
 * mValue holds the last rounded value and is what getValue returns.
 */
package oracle.xdo.template.online.dms.formula.function;

import java.math.BigDecimal;
import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Function;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

public abstract class MathFunction extends NumberFunction
{
    /**
     * Starts as Integer 0, so getValue returns 0 until round stores a value.
     */
    Number mValue = 0;

    /**
     * Builds by name only; no argument validation runs.
     */
    protected MathFunction(String name)
    {
        super(name);
    }

    protected MathFunction(Token.TYPE type, List<Expression> subExpressions, EvaluationContext ctx)
        throws InvalidArgumentException
    {
        super(type, subExpressions, ctx);
        validateArguments(subExpressions);        
    }

    private void validateArguments(List<Expression> arguments) throws InvalidArgumentException
    {
        switch (mType) 
        {        
            case LOG:
            case LOG10:
            case SQRT:
            case FLOOR:
            case ABS:
            case CEILING:
            case EXP:
                validateArgumentCount(arguments, 1, 1);
                validateArgumentType(arguments, 0, ExpressionContext.DATA_TYPE.NUMBER);
                break;
            
            case MOD:
            case POWER:
            case ROUND:
            case ROUNDUP:
            case ROUNDDOWN:
                // MOD, POWER and the rounding types accept one or two numbers; the second is
                // checked only when present.
                validateArgumentCount(arguments, 1, 2);
                validateArgumentType(arguments, 0, ExpressionContext.DATA_TYPE.NUMBER);
                if (arguments.size() == 2) {
                    validateArgumentType(arguments, 1, ExpressionContext.DATA_TYPE.NUMBER);
                }
                break;
        }
    }
    
    @Override
    public boolean isIntergral()
    {
        return false;
    }

    public Number getValue()
    {
        return mValue;
    }

    /**
     * Receives the evaluated argument values in order; this base returns 0.
     */
    public double evaluate(double... args)
    {
        return 0;
    }

    protected Number round(int roundingMode) throws FormulaException
    {
        Object v1= getArgumentValue(0);
        // With no second argument the scale defaults to 0. A null, null-marked or non-Number
        // value, or a scale that is not an Integer, returns the first argument unrounded.
        Object v2 = (mArgExprs.size() > 1) ? getArgumentValue(1) : Integer.valueOf(0);        
        if (v1 == null  || v2 == null || FunctionLibrary.isNullValue(v1) ||
            !(v1 instanceof Number) || !(v2 instanceof Integer)) {
            return (Number)v1;
        }
        // Building from toString keeps the decimal digits shown rather than the binary double, so
        // 2.345 with scale 2 and BigDecimal.ROUND_HALF_UP gives 2.35; a negative scale rounds to
        // tens, hundreds and so on.
        BigDecimal d = new BigDecimal(v1.toString());  
        mValue = d.setScale((Integer)v2, roundingMode);
        return mValue;
    }
 
    @Override
    public Object evaluate() throws FormulaException
    {
        Number n1;
        Number n2;
        Expression expr1;
        Expression expr2;        
        int cnt = mArgExprs.size();
        
        double result = 0;
        try {
        // Only one or two arguments are computed; any other count leaves the result at 0. A
        // non-Number or null value fails the cast or the doubleValue call and is rethrown as
        // FormulaException; the double returns boxed.
        switch (cnt) {
        case 1:
            expr1 = mArgExprs.get(0);
            expr1.evaluate();
            n1 = (Number)expr1.getValue();            
            result = evaluate(n1.doubleValue());
            break;
            
        case 2:
            expr1 = mArgExprs.get(0);
            expr1.evaluate();
            n1 = (Number)expr1.getValue();
            expr2 = mArgExprs.get(1);
            expr2.evaluate();
            n2 = (Number)expr2.getValue();              
            result =  evaluate(n1.doubleValue(), n2.doubleValue());
            break;
        }
        }
        catch (Exception ex) {
            throw new FormulaException("Math function only accepts argument of number type.", ex);
        }
        
        return result;
    }

    @Override
    public Function.CATEGORY getCategory()
    {
        return Function.CATEGORY.MATH;
    }
}

/*
 * Base for the information functions, which test or convert one argument; the constructor checks
 * the argument count for those types, and the class reports the result type each one produces.
 */
package oracle.xdo.template.online.dms.formula.function;

import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Function;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

public abstract class InformationFunction extends BaseFunction
{
    protected InformationFunction(Token.TYPE type, List<Expression> subExpressions,
                                  EvaluationContext ctx) throws InvalidArgumentException
    {
        super(type, subExpressions, ctx);
        validateArguments(subExpressions);        
    }
    
    private void validateArguments(List<Expression> arguments) throws InvalidArgumentException
    {
        // Only the seven listed types are checked, each needing exactly one argument; other types,
        // IFBLANK among them, pass unchecked.
        switch (mType) 
        {
            case ISBLANK:
            case ISNUMBER:
            case ISTEXT:
            case ISLOGICAL:
            case ISDATE:
            case T:
            case N:
                validateArgumentCount(arguments, 1, 1);
        }
    }
    
    @Override
    public Function.CATEGORY getCategory()
    {
        return Function.CATEGORY.INFORMATION;
    }

    @Override
    public ExpressionContext.DATA_TYPE getResultType()
    {
        // T gives text, N a number and IFBLANK the type of its second argument; every other type
        // is a boolean test. If the IFBLANK lookup throws, the stack trace is printed and control
        // falls into default, returning BOOLEAN.
        switch (mType) {
        case T:
            return ExpressionContext.DATA_TYPE.TEXT;
        case N:
            return ExpressionContext.DATA_TYPE.NUMBER;
        case IFBLANK:
            try {
                return getArgumentType(1);
            }
            catch (FormulaException e) {
                e.printStackTrace();
            }
        default:
            return ExpressionContext.DATA_TYPE.BOOLEAN;
        }
    }
}

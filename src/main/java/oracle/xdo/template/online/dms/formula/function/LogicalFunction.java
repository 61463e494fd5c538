/*
 * Base for the logical functions; the constructor checks argument counts and types per token. The
 * result type is boolean except for IF, IFBLANK and CASE, which take their type from a chosen
 * argument.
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

public abstract class LogicalFunction extends BaseFunction
{
    protected LogicalFunction(Token.TYPE tokenType, List<Expression> subExpressions,
                              EvaluationContext ctx) throws InvalidArgumentException
    {
        super(tokenType, subExpressions, ctx);
        validateArguments(subExpressions);
    }
    
    private void validateArguments(List<Expression> arguments) throws InvalidArgumentException
    {
        switch (mType) 
        {        
            case TRUE:
            case FALSE:
                validateArgumentCount(arguments, 0, 0);
                break;
                
            case NOT:
                validateArgumentCount(arguments, 1, 1);
                validateArgumentType(arguments, 0, ExpressionContext.DATA_TYPE.BOOLEAN);
                break;
                
            case AND:
            case OR:
                // At least two operands with no upper bound, and every one must be boolean.
                validateArgumentCount(arguments, 2, Integer.MAX_VALUE);

                for (int i = 0; i < arguments.size(); i++) {
                    validateArgumentType(arguments, i, ExpressionContext.DATA_TYPE.BOOLEAN);
                }

                break;
            case CASE:
                // Argument 0 is the value matched against, followed by when/result pairs and an
                // optional trailing default. Argument 0 sets the type every when must have, and
                // argument 2 sets the type every result must have.
                validateArgumentCount(arguments, 4, Integer.MAX_VALUE);
                ExpressionContext.DATA_TYPE when_exprType = getArgumentType(0);
                ExpressionContext.DATA_TYPE resultType = getArgumentType(2);
                int numArgs = mArgExprs.size();

                // Odd positions are whens and even positions are results, but the last position is
                // always a result. With five arguments, 1 and 3 are checked as whens and 4 as a
                // result; with six, position 5 is last and so is checked as a result, the default.
                for (int i = 1; i < numArgs; i++) {
                    int idx = i % 2;
                    if ((idx == 0) || i == numArgs - 1) { // validate result type
                        if (i == 2) {
                            continue; // first result type is resultType
                        }
                        validateArgumentType(arguments, i, resultType);
                    } else { // validate when_expr type
                        validateArgumentType(arguments, i, when_exprType);
                    }
                }

                break;
            case IF:
                validateArgumentCount(arguments, 2, 3);
                // The else branch, argument 2, must match the then branch, argument 1, and the
                // condition must be boolean.
                ExpressionContext.DATA_TYPE if_result_type = getArgumentType(1);
                validateArgumentType(arguments, 0, ExpressionContext.DATA_TYPE.BOOLEAN);

                if (mArgExprs.size() == 3) {
                    validateArgumentType(arguments, 2, if_result_type);
                }

                break;
            case IFBLANK:
                validateArgumentCount(arguments, 2, 2);
                // The value tested and its fallback must share a data type.
                validateArgumentType(arguments, 0, arguments.get(1).getDataType());
                break;
        }
    }

    @Override
    public Function.CATEGORY getCategory()
    {
        return Function.CATEGORY.LOGICAL;
    }

    @Override
    public ExpressionContext.DATA_TYPE getResultType()
    {
        // IF and IFBLANK take argument 1's type and CASE takes argument 2's, matching the types
        // enforced at construction. If the lookup fails, the trace is printed and GENERIC is
        // returned.
        if (mType == Token.TYPE.IF || mType == Token.TYPE.CASE || mType == Token.TYPE.IFBLANK) {
            try {
                return (mType == Token.TYPE.IF || mType == Token.TYPE.IFBLANK ? getArgumentType(1) :
                        getArgumentType(2));
            }
            catch (FormulaException e) {
                e.printStackTrace();
            }
            return ExpressionContext.DATA_TYPE.GENERIC;
        } else {
            return ExpressionContext.DATA_TYPE.BOOLEAN;
        }
    }

}

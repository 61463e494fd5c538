/*
 * Base for functions with numeric results. Both constructors set the result type to DOUBLE,
 * getResultType returns whatever mResultType holds, and subclasses report through isIntergral
 * whether the value is whole.
 */
package oracle.xdo.template.online.dms.formula.function;

import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.Token;

public abstract class NumberFunction extends BaseFunction
{

    // The calculation result is a java double number, but isIntegral returns if the original result
    // is an integral.
    abstract public boolean isIntergral();

    protected NumberFunction(Token.TYPE tokenType, List<Expression> subExpressions,
                             EvaluationContext ctx)
    {
        super(tokenType, subExpressions, ctx);
        // Set after super so that DOUBLE is what getResultType reports by default.
        mResultType = ExpressionContext.DATA_TYPE.DOUBLE;
    }

    protected NumberFunction(String name)
    {
        super(name);
        mResultType = ExpressionContext.DATA_TYPE.DOUBLE;
    }

    @Override
    public ExpressionContext.DATA_TYPE getResultType()
    {
        return mResultType;
    }

}

/*
 * Wraps an aggregate function so it is computed as a running or moving aggregate over a data grid.
 * bindDataGrid must come first: it reads an optional window size from the second child expression
 * and binds the function to the grid and datum index. evaluate then asks the function for its
 * running result and stores it as this expression's value.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import java.util.List;

import oracle.xdo.template.mobile.dms.formula.BaseDataGrid;
import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.function.AggregateFunction;

public class RunningAggregateExpression extends Expression
{

    AggregateFunction mAggregateFunction = null;
    private boolean bIsGrouping = false;
    /**
     * Window size, -1 while unset; it keeps its last value across later bindDataGrid calls.
     */
    int mSizeLimit = -1;

    public RunningAggregateExpression(EvaluationContext ctx, AggregateFunction function)
    {
        super(ctx, function.getTokenType());
        mAggregateFunction = function;
    }

    public void setGrouping(boolean isGrouping)
    {
        bIsGrouping = isGrouping;
    }

    public boolean isGrouping()
    {
        return bIsGrouping;
    }

    @Override
    public boolean isAggregation()
    {
        return false;
    }

    @Override
    public void evaluate() throws FormulaException
    {
        mValue = mAggregateFunction.evaluateRunningAggregates(null);

    }

    public void bindDataGrid(BaseDataGrid bdg, int datumIndex)
    {
        List<Expression> exprs = getChildExpressions();
        if(exprs != null)
        {
            // A second child with a number value is taken as the window size.
            if(exprs.size() > 1)
            {
                // The child's value is read as it stands, so it must already be set; a Number is
                // truncated to int, so 3.7 gives a window of 3.
                Expression expr = exprs.get(1);
                Object v = expr.getValue();
                if(v instanceof  Number)
                    mSizeLimit = ((Number)v).intValue();
            }
            else if(mTokenType == Token.TYPE.MAVG || mTokenType == Token.TYPE.MSUM)
            {
                // MAVG and MSUM with no second child default to a window of 1.
                mSizeLimit = 1;
            }
        }

        // Only a positive window uses the windowed binding; zero, negative or unset falls back to
        // the plain one.
        if(mSizeLimit > 0)
            mAggregateFunction.bindDataGrid(bdg, datumIndex, mSizeLimit);
        else
            mAggregateFunction.bindDataGrid(bdg, datumIndex);


    }

    @Override
    public ExpressionContext.DATA_TYPE getDataType()
    {
        return ExpressionContext.DATA_TYPE.NUMBER;
    }

    @Override
    public boolean isIntegral()
    {
        return false;
    }

    public AggregateFunction getFunction()
    {
        return mAggregateFunction;
    }

    @Override
    public void printExpression()
    {

    }
}

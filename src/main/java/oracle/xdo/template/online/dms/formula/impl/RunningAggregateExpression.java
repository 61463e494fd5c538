/*
 * Wraps an AggregateFunction so that it acts as a node in a formula expression tree. bindDataGrid
 * hands the data grid and datum index to the function, adding a size limit when the second child
 * expression supplies one. evaluate then stores the function's result as this expression's value.
 * The data type is always reported as NUMBER.
 */
package oracle.xdo.template.online.dms.formula.impl;

import java.util.List;

import oracle.xdo.template.online.dms.formula.BaseDataGrid;
import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.function.AggregateFunction;

public class RunningAggregateExpression extends Expression {

    AggregateFunction mAggregateFunction = null;

    /**
     * The value -1 means no limit; any value that is not positive also leads to the unlimited
     * bindDataGrid call.
     */
    int mSizeLimit = -1;

    public RunningAggregateExpression(EvaluationContext ctx,
                                      AggregateFunction function) {
        super(ctx, function.getTokenType());
        mAggregateFunction = function;
    }

    public void evaluate() throws FormulaException {
        mValue = mAggregateFunction.evaluate();
    }

    public void bindDataGrid(BaseDataGrid bdg, int datumIndex) {

        List<Expression> exprs = getChildExpressions();

        // An Integer value in the second child expression sets the size limit.
        if (exprs != null && exprs.size() > 1) {
            Expression expr = exprs.get(1);
            // The child's value is read at bind time; an Integer 3 selects bindDataGrid(bdg,
            // datumIndex, 3), while a Double such as 3.0 is ignored and the earlier limit is kept.
            Object v = expr.getValue();
            if (v instanceof Integer)
                mSizeLimit = ((Integer)v).intValue();
        }

        if (mSizeLimit > 0)
            mAggregateFunction.bindDataGrid(bdg, datumIndex, mSizeLimit);
        else
            mAggregateFunction.bindDataGrid(bdg, datumIndex);
    }

    public void printExpression() {

    }

    public boolean isAggregation() {
        return false;
    }

    public ExpressionContext.DATA_TYPE getDataType() {
        return ExpressionContext.DATA_TYPE.NUMBER;
    }

    public boolean isIntegral() {
        return false;
    }
}

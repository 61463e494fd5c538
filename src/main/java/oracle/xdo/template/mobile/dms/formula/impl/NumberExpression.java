/*
 * Abstract base for numeric expression nodes. It fixes the data type at NUMBER and aggregation at
 * false, and leaves printExpression empty. Each subclass must decide isIntegral. One constructor
 * builds nodes from a token type alone, and the other builds terminals from literal text and a
 * constant flag.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.Token;

public abstract class NumberExpression extends Expression {
    public NumberExpression(EvaluationContext ctx, Token.TYPE type) {
        super(ctx, type);
    }

    public NumberExpression(EvaluationContext ctx, Token.TYPE type, String terminalValue,
                            boolean isConstant) {
        super(ctx, type, terminalValue, isConstant);
    }

    @Override
    public abstract boolean isIntegral();

    @Override
    public void printExpression() {
    }

    @Override
    public ExpressionContext.DATA_TYPE getDataType() {
        return ExpressionContext.DATA_TYPE.NUMBER;
    }

    @Override
    public boolean isAggregation() {
        return false;
    }

}

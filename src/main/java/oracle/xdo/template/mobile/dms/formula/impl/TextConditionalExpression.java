/*
 * Text-typed function node whose value is its BaseFunction's result, cast to String on evaluate,
 * so a non-String result throws ClassCastException. It inherits the TEXT data type and the
 * non-integral, non-aggregating flags from TextExpression.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.function.BaseFunction;

public class TextConditionalExpression extends TextExpression {

    BaseFunction mBaseFunction = null;

    public TextConditionalExpression(EvaluationContext ctx,
                                     BaseFunction function) {
        super(ctx, function.getTokenType());
        mBaseFunction = function;
    }

    public boolean isFunctionExpression() {
        return true;
    }

    public void evaluate() throws FormulaException {
        mValue = (String)mBaseFunction.evaluate();
    }
}

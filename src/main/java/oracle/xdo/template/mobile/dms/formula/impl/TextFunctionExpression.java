/*
 * Text function node that, on evaluate, stores its BaseFunction's result in mValue without a cast,
 * so a non-String result is kept as it is while the node still reports TEXT.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.function.BaseFunction;

public class TextFunctionExpression extends TextExpression
{
    BaseFunction mBaseFunction=null;
    public TextFunctionExpression(EvaluationContext ctx, BaseFunction function)
    {
        super(ctx, function.getTokenType());
        mBaseFunction=function;
    }
    
    public void evaluate() throws FormulaException
    {
        mValue = mBaseFunction.evaluate();
    }
    
    public boolean isFunctionExpression() {
        return true;
    }
}

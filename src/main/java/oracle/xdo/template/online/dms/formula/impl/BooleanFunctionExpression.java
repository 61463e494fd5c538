/*
 * Adapts a general function with a boolean result into a boolean expression node that reports
 * itself as a function expression.
 */
package oracle.xdo.template.online.dms.formula.impl;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.function.BaseFunction;

public class BooleanFunctionExpression extends BooleanExpression {
  BaseFunction mBaseFunction = null;

  public BooleanFunctionExpression(EvaluationContext ctx, BaseFunction f) {
    super(ctx, f.getTokenType());
    mBaseFunction = f;
  }

  public ExpressionContext.DATA_TYPE getDataType() {
    return ExpressionContext.DATA_TYPE.BOOLEAN;
  }

  public void evaluate() throws FormulaException {
    // The cast throws ClassCastException if the function returns a non-null value that is not a
    // Boolean.
    mValue = (Boolean)mBaseFunction.evaluate();
  }

  public void printExpression() {
  }

  public boolean isFunctionExpression() {
    return true;
  }
}

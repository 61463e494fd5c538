/*
 * Number-function node backed by a MathFunction, which supplies the value as a Number and decides
 * both whether the result is integral and whether it aggregates.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.function.MathFunction;

public class MathFunctionExpression extends NumberFunctionExpression {

  /**
   * Kept with its MathFunction type because the superclass constructor reads only the function's
   * token type and does not store it.
   */
  MathFunction mMathFunction = null;

  public MathFunctionExpression(EvaluationContext ctx, MathFunction function) {
    super(ctx, function);
    mMathFunction = function;
  }

  @Override
  public void evaluate() throws FormulaException {
    mValue = (Number)mMathFunction.evaluate();
  }

  @Override
  public boolean isIntegral() {
    return mMathFunction.isIntergral();
  }

  @Override
  public boolean isAggregation() {
    return mMathFunction.isAggregation();
  }
}

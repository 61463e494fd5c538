/*
 * Number-typed expression node whose value comes entirely from a BaseFunction. Evaluate casts the
 * function's result to Number, and the node always reports itself as a non-integral function.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.function.BaseFunction;

public class NumberConditionalExpression extends NumberExpression {

  BooleanExpression mCondition = null;
  NumberExpression mExpr1 = null;
  NumberExpression mExpr2 = null;

  BaseFunction mBaseFunction = null;

  public NumberConditionalExpression(EvaluationContext ctx, BaseFunction function) {
    super(ctx, function.getTokenType());
    mBaseFunction = function;
  }

  @Override
  public boolean isIntegral() {
    // Fixed at false, so callers treat even whole-number results of this node as non-integral.
    return false;
  }

  @Override
  public void evaluate() throws FormulaException {
    mValue = (Number)mBaseFunction.evaluate();
  }
  
  @Override
  public boolean isFunctionExpression() {
    return true;
  }
}

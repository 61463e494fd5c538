/*
 * Wraps a BaseFunction as an integer-typed expression node. The constructor takes the node's token
 * type from the function, and evaluate calls the function and casts its result to Integer. The
 * node always reports itself as a function, as integral and as non-aggregating, with data type
 * INTEGER.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.function.BaseFunction;

public class IntegerFunctionExpression extends Expression {

  BaseFunction mBaseFunction = null;

  public IntegerFunctionExpression(EvaluationContext ctx, BaseFunction function) {
    super(ctx, function.getTokenType());
    mBaseFunction = function;
  }

  @Override
  public boolean isFunctionExpression() {
    return true;
  }

  @Override
  public void evaluate() throws FormulaException {
    // A function result that is not an Integer throws ClassCastException here.
    mValue = (Integer)mBaseFunction.evaluate();
  }

  @Override
  public void printExpression() {

  }

  @Override
  public boolean isAggregation() {
    return false;
  }

  @Override
  public ExpressionContext.DATA_TYPE getDataType() {
    return ExpressionContext.DATA_TYPE.INTEGER;
  }

  @Override
  public boolean isIntegral(){
      return true;
  }

}

/*
 * Adapts a date function into a date expression node that reports itself as a function expression
 * and whose value is whatever the function returns.
 */
package oracle.xdo.template.online.dms.formula.impl;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Function;
import oracle.xdo.template.online.dms.formula.function.DateFunction;

public class DateFunctionExpression extends DateExpression {
  DateFunction mDateFunction = null;

  public DateFunctionExpression(EvaluationContext ctx, Function f) {
    super(ctx, f.getTokenType());
    // The cast throws ClassCastException when the given function is not a DateFunction.
    mDateFunction = (DateFunction)f;
  }

  /**
   * A FormulaException is passed on, so the caller is told that evaluation failed.
   */
  public void evaluate() throws FormulaException {
    mValue = mDateFunction.evaluate();
  }

  public boolean isFunctionExpression() {
    return true;
  }

  public ExpressionContext.DATA_TYPE getDataType() {
    // The type reported is the function's result type, not the fixed DATE of the base class.
    return mDateFunction.getResultType();
  }
}

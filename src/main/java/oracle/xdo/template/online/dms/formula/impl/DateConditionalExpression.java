/*
 * Date-valued conditional node that expects three children: a boolean condition followed by two
 * date expressions, one for each branch.
 */
package oracle.xdo.template.online.dms.formula.impl;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.function.BaseFunction;

public class DateConditionalExpression extends DateExpression {
  BooleanExpression     mCondition    = null;
  DateExpression        mExpr1        = null;
  DateExpression        mExpr2        = null;
  BaseFunction         mBaseFunction = null;

  public DateConditionalExpression(EvaluationContext ctx, BaseFunction f) {
    super(ctx, f.getTokenType());
    mBaseFunction = f;
  }

  // Only binds the condition and both branches; no value is computed here.
  public void evaluate() {
    // The children are bound only on the first call, and a child of another kind makes its cast
    // fail with ClassCastException.
    if (mCondition == null) {
      mCondition = (BooleanExpression)mExprs.get(0);
      mExpr1 = (DateExpression)mExprs.get(1);
      mExpr2 = (DateExpression)mExprs.get(2);
    }


  }

  public boolean isFunctionExpression() {
    return true;
  }
}

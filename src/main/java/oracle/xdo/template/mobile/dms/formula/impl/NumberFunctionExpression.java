/*
 * Abstract numeric node for function calls that marks every instance as a function expression.
 * From a NumberFunction it takes only the token type, so subclasses must keep the function
 * themselves in order to evaluate it.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.function.NumberFunction;

public abstract class NumberFunctionExpression extends NumberExpression {

  public NumberFunctionExpression(EvaluationContext ctx, Token.TYPE type) {
      super(ctx, type);
  }

  public NumberFunctionExpression(EvaluationContext ctx, NumberFunction function) {
      super(ctx, function.getTokenType());
  }
  
  @Override
  public boolean isFunctionExpression() {
    return true;
  }

}

/*
 * Abstract base for boolean-valued expression nodes that fixes the data type to BOOLEAN and
 * reports the node as neither integral nor an aggregation, leaving evaluate to subclasses.
 */
package oracle.xdo.template.online.dms.formula.impl;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.Token;

public abstract class BooleanExpression extends Expression {

  public BooleanExpression(EvaluationContext ctx, Token.TYPE tokenType) {
    super(ctx, tokenType);
  }

  public void printExpression() {
  }

  public ExpressionContext.DATA_TYPE getDataType() {
    return ExpressionContext.DATA_TYPE.BOOLEAN;
  }

  public boolean isIntegral() {
    return false;
  }

  public boolean isAggregation() {
    return false;
  }

}

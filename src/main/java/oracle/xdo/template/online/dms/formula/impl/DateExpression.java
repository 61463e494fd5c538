/*
 * Abstract base for date-valued expression nodes that reads a constant's text as milliseconds
 * since the epoch.
 */
package oracle.xdo.template.online.dms.formula.impl;

import java.util.Date;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.Token;

public abstract class DateExpression extends Expression {
  public DateExpression(EvaluationContext ctx, Token.TYPE tokenType) {
    super(ctx, tokenType);
  }

  public DateExpression(EvaluationContext evalContext, String text,
                        boolean isConstant) {
    // The token type is fixed to _D. For a constant, the text "0" gives the epoch instant, and
    // text that is not a whole number makes Long.valueOf throw NumberFormatException.
    super(evalContext, Token.TYPE._D, text, isConstant);
    if (bIsConstant) {
      Date rc = new Date(Long.valueOf(text));
      mValue = rc;
    }
  }

  public void printExpression() {
  }

  public ExpressionContext.DATA_TYPE getDataType() {
    return ExpressionContext.DATA_TYPE.DATE;
  }

  public boolean isIntegral() {
    return false;
  }

  public boolean isAggregation() {
    return false;
  }
}

/*
 * Date terminal node whose value, when it is a Date, is turned into an XSD date string by the
 * evaluation context.
 */
package oracle.xdo.template.online.dms.formula.impl;

import java.util.Date;

import oracle.xdo.template.online.dms.formula.EvaluationContext;

public class DateOperator extends DateExpression {
  public DateOperator(EvaluationContext ctx, String text, boolean isConstant) {
    super(ctx, text, isConstant);
    if (bIsConstant) {
      // Replaces the Date parsed by the superclass constructor with the raw text, so a constant
      // holds a String and evaluate leaves it unchanged.
      mValue = text;
    }
  }

  public void evaluate() throws RuntimeException {
    if (isTerminal() && mValue != null && mValue instanceof Date) {
      mValue = mEvalContext.dateToXsdDateString((Date)mValue);
    }
  }

  public boolean isFunctionExpression() {
    return false;
  }
}

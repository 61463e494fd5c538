/*
 * Evaluates comparison, logical and membership operators over child expressions. The first child
 * is evaluated first, and its runtime class fixes the operand type used by isEqual, greaterThan
 * and lessThan, which cast the other operand to that same type. That type is kept across later
 * evaluations of the same node. Binary operators also evaluate the second child, while IN and
 * NOT_IN evaluate the remaining children one at a time.
 */
package oracle.xdo.template.online.dms.formula.impl;

import java.util.Date;
import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.EvaluationException;
import oracle.xdo.template.online.dms.formula.util.MessageUtil;

public class BooleanOperator extends BooleanExpression {
  Expression             mExpr1       = null;
  Expression             mExpr2       = null;
  /**
   * Inferred from the first operand on the first evaluation and reused afterwards.
   */
  ExpressionContext.DATA_TYPE mOperandType = null;

  public BooleanOperator(EvaluationContext ctx, Token.TYPE tt) {
    super(ctx, tt);
  }

  public boolean isFunctionExpression() {
    return false;
  }

  public boolean isAggregation() {
    return false;
  }

  public void printToken() {
  }

  public void evaluate() throws FormulaException {
    // The first child is bound once and reused on later evaluations.
    if (mExpr1 == null) {
      mExpr1 = mExprs.get(0);
    }
    mExpr1.evaluate();
    Object val1 = mExpr1.getValue();

    Object val2 = null;
    boolean isBinary = (Token.BINARYOPERATORMAP.contains(mTokenType));
    // Both operands are evaluated before the switch, so _AND_ and _OR_ always evaluate the second
    // operand.
    if (isBinary && mExprs.size() > 1) {
      // Evaluate for binary operator
      mExpr2 = mExprs.get(1);
      mExpr2.evaluate();
      val2 = mExpr2.getValue();
    }

    // Types not listed fall back to TEXT, and null also lands there; a text type is inferred
    // again when a non-text value appears.
    if (mOperandType == null || (mOperandType == ExpressionContext.DATA_TYPE.TEXT
        && val1 != null && !(val1 instanceof String))) {
      if (val1 instanceof Number) {
        mOperandType = ExpressionContext.DATA_TYPE.NUMBER;
      } else if (val1 instanceof Date) {
        mOperandType = ExpressionContext.DATA_TYPE.DATE;
      } else if (val1 instanceof String) {
        mOperandType = ExpressionContext.DATA_TYPE.TEXT;
      } else if (val1 instanceof Boolean) {
        mOperandType = ExpressionContext.DATA_TYPE.BOOLEAN;
      } else {
        mOperandType = ExpressionContext.DATA_TYPE.TEXT;
      }
    }

    switch (mTokenType) {
    case _NOT_:
      mValue = !((Boolean)val1);
      break;

    case EQ:
      mValue = isEqual(val1, val2);
      // If the single value does not match and the second operand holds several values, each is
      // tried in turn until one matches. For example, 3 EQ a multivalued {1, 3} gives true.
      if (!((Boolean)mValue).booleanValue() && mExpr2.isMultivalued()) {
        List<Object> vals = mExpr2.getValues();
        for (Object o : vals) {
          mValue = isEqual(val1, o);
          if (((Boolean)mValue).booleanValue()) {
            break;
          }
        }
      }
      break;

    case NE:
      mValue = !isEqual(val1, val2);
      break;

    case GT:
      mValue = greaterThan(val1, val2);
      break;

    case LT:
      mValue = lessThan(val1, val2);
      break;

    case GE:
      mValue = !lessThan(val1, val2);
      break;

    case LE:
      mValue = !greaterThan(val1, val2);
      break;

    case _AND_:
      mValue = ((Boolean) val1 && (Boolean) val2);
      break;

    case _OR_:
      mValue = ((Boolean) val1 || (Boolean) val2);
      break;

    case IN: {
      boolean b = false;
      // Candidates start at the second child, and the loop stops at the first match, so later
      // candidates are not evaluated.
      for (int i = 1; i < mExprs.size(); ++i) {
        Expression expr = mExprs.get(i);
        expr.evaluate();
        Object val = expr.getValue();
        if (isEqual(val1, val)) {
          b = true;
          break;
        }
      }
      mValue = b;
      break;
    }

    case NOT_IN: {
      boolean b = true;
      for (int i = 1; i < mExprs.size(); ++i) {
        Expression expr = mExprs.get(i);
        expr.evaluate();
        Object val = expr.getValue();
        if (isEqual(val1, val)) {
          b = false;
          break;
        }
      }
      mValue = b;
      break;
    }

    default:
      throw new EvaluationException(MessageUtil.format("EVAL_ERROR",
                                                       mTokenType.name(),
                                                       mExpr1.getEvaluationContext().getExpressionText()));
    }
  }

  /**
   * Null compares as the empty string and any other value as its text, and surrounding spaces
   * are ignored, so " a " equals "a".
   */
  private static String textTrim(Object x) {
    if (x == null) {
      return "";
    }
    return x.toString().trim();
  }

  /**
   * The result is also written to mValue, which the callers in evaluate then overwrite with their
   * own result. Numbers compare by doubleValue, so Integer 1 equals Double 1.0, and dates compare
   * by milliseconds.
   */
  boolean isEqual(Object val1, Object val2) {
    switch (mOperandType) {
    case TEXT:
      mValue = (textTrim(val1).compareTo(textTrim(val2)) == 0);
      break;
    case NUMBER:
      mValue = ((Number)val1).doubleValue() == ((Number)val2).doubleValue();
      break;
    case DATE:
      mValue = ((Date)val1).getTime() == ((Date)val2).getTime();
      break;
    case BOOLEAN:
      mValue = ((Boolean)val1).booleanValue() == ((Boolean)val2).booleanValue();
      break;
    default:
      mValue = Boolean.FALSE;
      break;
    }
    return (Boolean)mValue;
  }

  boolean greaterThan(Object val1, Object val2) {
    switch (mOperandType) {
    case TEXT:
      // Text compares lexicographically after trimming, so "9" is greater than "10".
      mValue = (textTrim(val1).compareTo(textTrim(val2)) > 0);
      break;
    case NUMBER:
      mValue = ((Number)val1).doubleValue() > ((Number)val2).doubleValue();
      break;
    case DATE:
      mValue = ((Date)val1).getTime() > ((Date)val2).getTime();
      break;
    default:
      break;
    }
    return (Boolean)mValue;
  }

  boolean lessThan(Object val1, Object val2) {
    switch (mOperandType) {
    case TEXT:
      // Text compares lexicographically after trimming, so "10" is less than "9".
      mValue = (textTrim(val1).compareTo(textTrim(val2)) < 0);
      break;
    case NUMBER:
      mValue = ((Number)val1).doubleValue() < ((Number)val2).doubleValue();
      break;
    case DATE:
      mValue = ((Date)val1).getTime() < ((Date)val2).getTime();
      break;
    default:
      break;
    }
    return (Boolean)mValue;
  }

}

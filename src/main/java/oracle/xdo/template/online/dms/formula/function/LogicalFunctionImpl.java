/*
 * Evaluates the logical functions, reading arguments in order and stopping at the first one that
 * decides the result; only a Boolean true value counts as true.
 */
package oracle.xdo.template.online.dms.formula.function;

import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

/**
 * The logical functions AND, OR, NOT, TRUE, FALSE, IF(condition, then[, else]),
 * CASE(value, when1, result1, ...[, default]) and IFBLANK(value, fallback).
 */
class LogicalFunctionImpl extends LogicalFunction
{
  LogicalFunctionImpl(Token.TYPE tokenType, List<Expression> subExpressions, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    super(tokenType, subExpressions, ctx);
  }

  private boolean isTrue(int argIndex) throws FormulaException
  {
    Object v = getArgumentValue(argIndex);
    // A null, non-Boolean or false value counts as false, so NOT of a number is true.
    return v instanceof Boolean && ((Boolean)v).booleanValue();
  }

  @Override
  public Object evaluate() throws FormulaException
  {
    int cnt = mArgExprs.size();
    switch (mType)
    {
      case TRUE:
        return Boolean.TRUE;
      case FALSE:
        return Boolean.FALSE;
      case NOT:
        return !isTrue(0);
      case AND:
        // With no arguments AND gives TRUE and OR gives FALSE; arguments after the deciding one
        // are not read.
        for (int i = 0; i < cnt; i++)
        {
          if (!isTrue(i))
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
      case OR:
        for (int i = 0; i < cnt; i++)
        {
          if (isTrue(i))
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
      case IF:
        if (isTrue(0))
          return getArgumentValue(1);
        // Without a third argument, a false condition gives null.
        return cnt > 2 ? getArgumentValue(2) : null;
      case CASE:
        {
          Object value = getArgumentValue(0);
          // Pairs start at index 1. CASE(x, 1, "a", 2, "b", "z") has cnt 6, tests i = 1 and 3,
          // stops at 5 and returns the default "z".
          for (int i = 1; i + 1 < cnt; i += 2)
          {
            Object when = getArgumentValue(i);
            // A null value or a null when never matches, and the first matching pair wins.
            if (value != null && when != null && compatibleValues(value, when))
              return getArgumentValue(i + 1);
          }
          // With an even count the last argument is the default.
          return cnt % 2 == 0 ? getArgumentValue(cnt - 1) : null;
        }
      case IFBLANK:
        {
          Object v = getArgumentValue(0);
          return FunctionLibrary.isNullValue(v) ? getArgumentValue(1) : v;
        }
      default:
        throw new FormulaException("Illegal function " + mName);
    }
  }
}

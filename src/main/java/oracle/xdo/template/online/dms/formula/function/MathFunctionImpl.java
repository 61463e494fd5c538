/*
 * Evaluates the math functions. The rounding ones go to round with a BigDecimal mode and the rest
 * go to the superclass's evaluate. evaluate(double...) computes ABS through EXP from double
 * arguments and passes other types to the superclass.
 */
package oracle.xdo.template.online.dms.formula.function;

import java.math.BigDecimal;
import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

/**
 * The math functions: ABS, POWER, FLOOR, CEILING, ROUND, ROUNDUP, ROUNDDOWN, TRUNCATE, TRUNC, LOG
 * (natural), LOG10, MOD, SQRT and EXP.
 */
class MathFunctionImpl extends MathFunction
{
  MathFunctionImpl(Token.TYPE type, List<Expression> subExpressions, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    super(type, subExpressions, ctx);
  }

  @Override
  public Object evaluate() throws FormulaException
  {
    switch (mType)
    {
      case ROUND:
        // HALF_UP rounds a half away from zero, UP rounds any fraction away from zero, and DOWN
        // drops it toward zero, so ROUNDDOWN, TRUNCATE and TRUNC agree.
        return round(BigDecimal.ROUND_HALF_UP);
      case ROUNDUP:
        return round(BigDecimal.ROUND_UP);
      case ROUNDDOWN:
      case TRUNCATE:
      case TRUNC:
        return round(BigDecimal.ROUND_DOWN);
      default:
        return super.evaluate();
    }
  }

  @Override
  public double evaluate(double... args)
  {
    double x = args[0];
    switch (mType)
    {
      case ABS:
        return Math.abs(x);
      case POWER:
        // POWER with one argument uses exponent 1, giving x back.
        return Math.pow(x, args.length > 1 ? args[1] : 1);
      case FLOOR:
        return Math.floor(x);
      case CEILING:
        return Math.ceil(x);
      case LOG:
        return Math.log(x);
      case LOG10:
        return Math.log10(x);
      case MOD:
        {
          // The result takes the sign of the divisor, as in spreadsheets: MOD(-7, 3) is 2.
          double d = args.length > 1 ? args[1] : 1;
          // MOD(7, -3) is 7 - (-3) * floor(-2.33) = -2. A divisor of 0 gives NaN: x / 0 is
          // infinite or NaN, and 0 times that is NaN.
          return x - d * Math.floor(x / d);
        }
      case SQRT:
        return Math.sqrt(x);
      case EXP:
        return Math.exp(x);
      default:
        return super.evaluate(args);
    }
  }
}

/*
 * Evaluates an information function from its first argument, read once. It tests the value's
 * class, the argument's declared data type, and whether isNullValue counts the value blank; only
 * IFBLANK reads a second argument.
 */
package oracle.xdo.template.online.dms.formula.function;

import java.util.Date;
import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

/**
 * The information functions ISBLANK, ISNUMBER, ISTEXT, ISLOGICAL, ISDATE, T (the text, or "" for
 * any other value) and N (the number, 1 or 0 for a logical value, or 0).
 */
class InformationFunctionImpl extends InformationFunction
{
  InformationFunctionImpl(Token.TYPE type, List<Expression> subExpressions, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    super(type, subExpressions, ctx);
  }

  @Override
  public Object evaluate() throws FormulaException
  {
    Object v = getArgumentValue(0);
    boolean blank = FunctionLibrary.isNullValue(v);
    ExpressionContext.DATA_TYPE type = getArgumentType(0);
    switch (mType)
    {
      case ISBLANK:
        return blank;
      case ISNUMBER:
        return !blank && v instanceof Number;
      case ISTEXT:
        // A String from an argument whose declared type is not TEXT does not count as text.
        return !blank && v instanceof String && type == ExpressionContext.DATA_TYPE.TEXT;
      case ISLOGICAL:
        return v instanceof Boolean;
      case ISDATE:
        // An argument declared DATE counts as a date even when its value is not a Date, as long as
        // it is not blank.
        return !blank && (v instanceof Date || type == ExpressionContext.DATA_TYPE.DATE);
      case T:
        return v instanceof String && type == ExpressionContext.DATA_TYPE.TEXT ? v : "";
      case N:
        // Booleans are checked before blankness, so N(true) is 1; a blank or non-number value
        // gives 0.
        if (v instanceof Boolean)
          return ((Boolean)v).booleanValue() ? 1 : 0;
        return !blank && v instanceof Number ? v : 0;
      case IFBLANK:
        // The fallback argument is read only when the first one is blank.
        return blank ? getArgumentValue(1) : v;
      default:
        throw new FormulaException("Illegal function " + mName);
    }
  }
}

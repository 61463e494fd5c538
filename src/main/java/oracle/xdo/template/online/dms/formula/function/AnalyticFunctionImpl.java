package oracle.xdo.template.online.dms.formula.function;

import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

/**
 * The analytic functions TOPN, BOTTOMN, RANK and PERCENT_RANK over a bound data grid.
 */
class AnalyticFunctionImpl extends AnalyticFunction
{
  AnalyticFunctionImpl(Token.TYPE type, List<Expression> subExpressions, EvaluationContext ctx)
    throws InvalidArgumentException
  {
    super(type, subExpressions, ctx);
    // The results are measures of the grid.
    mResultType = ExpressionContext.DATA_TYPE.NUMBER;
  }

  @Override
  public Object evaluate() throws FormulaException
  {
    // When argument 0 is a constant it is taken as n. So topn(5, sales) evaluates argument 1, and
    // topn(sales, 5) evaluates argument 0.
    if (mBaseDataGrid == null && (mType == Token.TYPE.TOPN || mType == Token.TYPE.BOTTOMN))
    {
      // not bound to a grid yet: the value TOPN ranks on, topn(expr,n) or topn(n,expr[,order])
      Expression expr = mArgExprs.get(mArgExprs.get(0).isConstant() ? 1 : 0);
      expr.evaluate();
      return expr.getValue();
    }
    // Once bound to a grid, each analytic function works on the grid's rows, not on a single
    // value.
    switch (mType)
    {
      case TOPN:
        return evaluateTOPN(true);
      case BOTTOMN:
        return evaluateTOPN(false);
      case RANK:
        return evaluateRANK();
      // Every type that is not matched above is evaluated as PERCENT_RANK.
      default:
        return evaluatePERCENT_RANK();
    }
  }
}

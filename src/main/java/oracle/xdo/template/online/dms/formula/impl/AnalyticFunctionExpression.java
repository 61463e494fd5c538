/*
 * Wraps an analytic function as an expression node that is not an aggregation, taking its result
 * type and integral flag from the function. bindDataGrid hands the grid and data index straight to
 * the function, and evaluate stores whatever the function returns as the node's value.
 */
package oracle.xdo.template.online.dms.formula.impl;

import oracle.xdo.template.online.dms.formula.BaseDataGrid;
import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.function.AnalyticFunction;

public class AnalyticFunctionExpression extends Expression {
  AnalyticFunction mAnalyticFunction = null;

  public AnalyticFunctionExpression(EvaluationContext ctx, AnalyticFunction f) {
    super(ctx, f.getTokenType());
    mAnalyticFunction = f;
  }

  public void bindDataGrid(BaseDataGrid datagrid, int dataIndex) {
    mAnalyticFunction.bindDataGrid(datagrid, dataIndex);
  }

  public void evaluate() throws FormulaException {
    mValue = mAnalyticFunction.evaluate();
  }

  public void printExpression() {
  }

  public boolean isIntegral() {
    return mAnalyticFunction.isIntergral();
  }

  public boolean isAggregation() {
    return false;
  }

  public ExpressionContext.DATA_TYPE getDataType() {
    return mAnalyticFunction.getResultType();
  }

  public boolean isAnalytic() {
    return true;
  }
}

package oracle.xdo.template.online.dms.formula.function;

import java.util.List;

import oracle.xdo.template.online.dms.formula.BaseDataGrid;
import oracle.xdo.template.online.dms.formula.DataGrid;
import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.PriorityDataGrid;
import oracle.xdo.template.online.dms.formula.TableDataGrid;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;

/**
 * The parent class for analytic functions such as;
 *     TOPN, BOTTOMN, RANK, PERCENT_RANK.
 *
 **/
public abstract class AnalyticFunction extends StatisticalFunction
{
  /**
   * Constructor
   * @param  type               Token type of this function
   * @param  subExpressions      List of sub-expressions (arguments of this
   *                             function)
   * @param  ctx                 Expression context
   */
  protected AnalyticFunction(Token.TYPE type,
                             List<Expression> subExpressions,
                             EvaluationContext ctx)
    throws InvalidArgumentException
  {
    super(type,subExpressions,ctx);

    validateArguments(subExpressions);
  }


  /**
   * Validates if the arguments given are correct and the types
   * are compatible. Each type of function has their own valid
   * argument counts and types.
   *
   * @param   arguments    List of arguments for this function
   */
  private void validateArguments(List<Expression> arguments)
    throws InvalidArgumentException
  {
    switch (mType)
    {
    case TOPN    :
    case BOTTOMN :
      // TOPN(expr,n [,order]);
      validateArgumentCount(arguments,2,3);
      validateArgumentType(arguments,1,ExpressionContext.DATA_TYPE.INTEGER);
      if(arguments.size()==3)
        validateArgumentType(arguments,2,ExpressionContext.DATA_TYPE.INTEGER);
      break;
    case RANK    :
    case PERCENT_RANK :
      // RANK(expr [, order]);
      validateArgumentCount(arguments,1,2);
      if(arguments.size()==2)
        validateArgumentType(arguments,1,ExpressionContext.DATA_TYPE.INTEGER);
      break;
    }
  }



  /**
   * {@inheritDoc }
   */
  void initialize()
  {
  }


  /**
   * {@inheritDoc }
   */
  public boolean isIntergral()
  {
    return false;
  }


  /**
   * {@inheritDoc }
   */
  // rank, percent_rank, TOPN and BOTTOMN would override this
  // the following methods cannot be final.
  protected Object evaluateTOPN(boolean isTopN) throws FormulaException
  {
    Expression bindingExpression = null;
    PriorityDataGrid pdg = (PriorityDataGrid) mBaseDataGrid;
    if(mArgExprs.size() <=3)
    {
      Object val1,val2;
      val1 = null;
      boolean descendingOrder = true;

      if(mArgExprs.size()==3) // topn(expr,n,asc/dsc)
      {
        val2 = getArgumentValue(2);
        if(val2==null ||
           !(val2 instanceof Integer))
          throw new FormulaException("The 3rd argument is wrong.");
        // Only the value 1 selects ascending order; any other integer keeps the order descending.
        descendingOrder = ((Integer) val2).intValue()!=1;
        val1 = getArgumentValue(1);
        bindingExpression = mArgExprs.get(0);
      }
      else // topn(expr,n) or topn(n,expr)
      {
        // In the two-argument form, a constant second argument is treated as the count n, so both
        // topn(expr,n) and topn(n,expr) are accepted.
        if(mArgExprs.get(1).isConstant())
        {
          val1 = getArgumentValue(1);
          bindingExpression = mArgExprs.get(0);
        }
        else
        {
          val1 = getArgumentValue(0);
          bindingExpression = mArgExprs.get(1);
        }
        descendingOrder = isTopN;
      }
      // The count may come as an Integer or a Long (a number constant).
      pdg.setPriorityBufferInfo(((Number) val1).intValue(),descendingOrder);

      if(!bindingExpression.isAggregation())
      {
        // A non-aggregate binding expression reads measure 0.
        mDatumIndex = 0;
      }

      List<DataGrid.Accessor> dacc = mBaseDataGrid.getDatumAccessors();
      for(DataGrid.Accessor acc : dacc )
      {
        Number val = acc.getMeasure(mDatumIndex);
        // Null measures never take part in the ranking.
        if(val!=null)
          pdg.insertPrioriyAccessor(val,acc);
      }
      BaseDataGrid bdg = (BaseDataGrid) pdg;
      // The grid's visible rows and columns are narrowed to those the priority buffer kept.
      mBaseDataGrid.setUpdatedRowIndices(bdg.getRowIndices());
      mBaseDataGrid.setUpdatedColumnIndices(bdg.getColumnIndices());
      return mBaseDataGrid;
    }
    throw new FormulaException("Wrong arguments.");
  }


  /**
   * {@inheritDoc }
   */
  // rank, percent_rank, TOPN and BOTTOMN would override this
  // the following methods cannot be final.
  protected Object evaluateRANK() throws FormulaException
  {
    if(mBaseDataGrid!=null)
    {
      TableDataGrid tdg = (TableDataGrid) mBaseDataGrid;

      List<DataGrid.Row>   rows = tdg.getRows();
      // This assumes the rows are already sorted in descending order; ties share the rank of the
      // first row holding that value. For example, 9, 9, 7 gives 1, 1, 3.
      double      prev = rows.get(0).getAccessor().getMeasure(mDatumIndex).doubleValue();
      rows.get(0).setMeasureAt(mDatumIndex,1);
      double      curr;
      int         prevRank = 1;

      for(int i=1;i<rows.size();i++)
      {
        DataGrid.Row r = rows.get(i);
        curr = rows.get(i).getAccessor().getMeasure(mDatumIndex).doubleValue();
        if( curr < prev )
        {
          prevRank = i+1;
          prev = curr;
        }
        r.setMeasureAt(mDatumIndex,prevRank);
      }
      return mBaseDataGrid;
    }

    Expression expr = mArgExprs.get(0);
    expr.evaluate();
    return  expr.getValue();
  }

  /**
   * {@inheritDoc }
   */
  // rank, percent_rank, TOPN and BOTTOMN would override this
  // the following methods cannot be final.
  protected Object evaluatePERCENT_RANK() throws FormulaException
  {
    // that is, Percent_Rank(expr) = Rank(expr) - 1/N-1
    // if N = 1 the result is 0.
    if(mBaseDataGrid!=null)
    {
      TableDataGrid tdg = (TableDataGrid) mBaseDataGrid;

      List<DataGrid.Row>   rows = tdg.getRows();
      int         numRows = rows.size();
      // For a single row d is 0, but the loop never runs, so no division happens and only the 0.0
      // written to the first row remains.
      double      d  = 1.0 * (numRows-1);
      double      prev = rows.get(0).getAccessor().getMeasure(mDatumIndex).doubleValue();
      rows.get(0).setMeasureAt(mDatumIndex,0.0);
      double      curr;
      int         prevRank = 1;
      double      percent_rank;

      for(int i=1;i<rows.size();i++)
      {
        DataGrid.Row r = rows.get(i);
        curr = rows.get(i).getAccessor().getMeasure(mDatumIndex).doubleValue();
        if( curr < prev )
        {
          prevRank = i+1;
          prev = curr;
        }
        // For example, with 5 rows the ranks 1, 2, 2, 4, 5 give 0, 0.25, 0.25, 0.75, 1.0.
        percent_rank = (prevRank-1) / d; // start with zero
        r.setMeasureAt(mDatumIndex,percent_rank);
      }
      return mBaseDataGrid;
    }
    Expression expr = mArgExprs.get(0);
    expr.evaluate();
    return  expr.getValue();
  }


}

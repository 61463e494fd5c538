package oracle.xdo.template.mobile.dms.formula.function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import oracle.xdo.template.mobile.dms.formula.BaseDataGrid;
import oracle.xdo.template.mobile.dms.formula.DataGrid;
import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.ExpressionField;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.PriorityDataGrid;
import oracle.xdo.template.mobile.dms.formula.TableDataGrid;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.util.InvalidArgumentException;

/**
 * An analytic function is one that takes the entire data grid as an
 * input and then performs an operation on the whole data. It could
 * return a total result (that is the same value for each cell)
 * or partial result (e.g. accumulate version) depending on the
 * given function.
 *
 */
abstract public class AnalyticFunction extends StatisticalFunction
{
  // Flag for some of the AnalyticFunction objects to indicate
  // if an initialization step has been carried out for them.
  boolean bInitDone = false;
  
  /**
   * Matched against the upper-cased start of the NTILE direction argument, so "desc" and
   * "Descending" both select descending order.
   */
  static String sDESC ="DESC";

  /**
   * Shared by the BUCKET checks for the value and range arguments; filled once in the static block
   * and only read afterwards.
   */
  static List<ExpressionContext.DATA_TYPE> sNumberAndDate = new ArrayList<ExpressionContext.DATA_TYPE>();
  static
  {
    sNumberAndDate.add(ExpressionContext.DATA_TYPE.NUMBER);
    sNumberAndDate.add(ExpressionContext.DATA_TYPE.DATE);
  }

  /**
   * Creates an instance of an analytic function for a given type of function
   * and list of arguments in an expression.
   * 
   * @param type Type of the analytic function
   * @param subExpressions List of expressions, representing
   * arguments for this analytic function.
   * @param ctx Evaluation context of this analytic function
   * @throws InvalidArgumentException when illegal arguments are passed into
   *         the method
   */
  protected AnalyticFunction(Token.TYPE type,
                             List<Expression> subExpressions,
                             EvaluationContext ctx)
                            throws InvalidArgumentException
  {
   super(type, subExpressions, ctx);
   
   // Runs after the super constructor, so mType and mExpressionText are already set when
   // validation builds its error messages.
   validateArguments(subExpressions);
  }
  
  /**
   * Validates input arguments in an expression for this function.
   * 
   * @param arguments List of expressions representing arguments for this function
   * @throws InvalidArgumentException when illegal arguments are passed into
   *                                  the method
   */
  private void validateArguments(List<Expression> arguments)
          throws InvalidArgumentException
  {
    // Only the listed types are checked here; any other type passes with no count or type check.
    switch(mType)
    {
      case TOPN:
      case BOTTOMN:
        // Function topN(num, expr, order) or topn(expr, num, order)
        // where the order argument is an integer (1 for ascending)
        validateArgumentCount(arguments, 2, 3);
        // The second argument should be always of type Integer. Nevertheless,
        // the first argument, in its turn, could be of each kind.
        validateArgumentType(arguments, 1, ExpressionContext.DATA_TYPE.INTEGER);
        // The optional order argument is checked only when present, so a missing one never reaches
        // validateArgumentType with an index out of range.
        if (arguments.size() == 3)
        { // the third argument should be of type Integer
          validateArgumentType(arguments, 2, ExpressionContext.DATA_TYPE.INTEGER);
        }
        break;
        
      case WIDTH_BUCKET:
      case BUCKET:
        // Function bucket(expr, numBreaks, lowVal, highVal) or
        // bucket(expr, numBreaks)
        validateArgumentCount(arguments, 2, 4);
        // The 1st argument could be of NUMBER or DATE types
        validateArgumentType(arguments, 0, sNumberAndDate);
        // The 2nd argument should has number type 
        validateArgumentType(arguments, 1, ExpressionContext.DATA_TYPE.NUMBER);
        // The 3rd argument - is optional - could be of NUMBER or DATE types
        if (arguments.size() > 2)
          validateArgumentType(arguments, 2, sNumberAndDate);
        // The 4th argument - is optional of NUMBER or DATE types
        if (arguments.size() > 3)
          validateArgumentType(arguments, 3, sNumberAndDate);
        break;
        
      case NTILE:
        // Function ntile(numBuckets, expr, field)
        // or ntile(numBuckets, expr, expr)
        validateArgumentCount(arguments, 2, 3);
        // The first arguments should be of NUMBER type only
        validateArgumentType(arguments, 0, ExpressionContext.DATA_TYPE.NUMBER);
        // The second argument should be of NUMBER type only
        validateArgumentType(arguments, 1, ExpressionContext.DATA_TYPE.NUMBER);
        // The third argument is the direction text matched against sDESC in evaluateNTILE.
        if (arguments.size() == 3)
        { // the third argument should be of type TEXT
          validateArgumentType(arguments, 2, ExpressionContext.DATA_TYPE.TEXT);
        }
        break;
        
      case RANK:
      case PERCENT_RANK:
        // Function rank(numerical expression, order) or
        // rank(numerical expression)
        validateArgumentCount(arguments, 1, 2);
        // The optional order argument is type-checked only when present.
        if (arguments.size() == 2)
        { // it's allowed to skip the second arguments
          // if it's present the second argument should be of type Integer
          validateArgumentType(arguments, 1, ExpressionContext.DATA_TYPE.INTEGER);
        }
        break;

      default:
        break;
    }
  }

  /**
   * This is totally abstract function as nothing needs to be done during
   * instantiating new instances of an analytic function. 
   */
  @Override
  void initialize()
  {
    // Leave it empty as no initialization is expected here otherwise
    // concrete function will implement it accordingly.
  }

  /**
   * Tells whether or not this function represents a mergeable one.
   * Yep, all analytic functions ignore this flag.
   * 
   * @return always FALSE for all analytic functions
   */
  @Override
  public boolean isIntergral()
  {
    // Returning false keeps analytic functions out of the mergeable path, since they work on the
    // whole grid.
    return false;
  }

  protected Object evaluateTOPN(boolean isTopN) throws FormulaException
  {
    Expression bindingExpression = null;
    // The cast assumes the grid bound to a TOPN or BOTTOMN call is a PriorityDataGrid; any other
    // grid throws ClassCastException here.
    PriorityDataGrid pdg = (PriorityDataGrid) mBaseDataGrid;
    if (mArgExprs.size() <= 3)
    {
      Object val1 = null;
      // TopN or BottomN cannot be aggregation itself, but it should have a binding
      // expression for computation. And the binding expression should be within current
      // data scope (no aggregation for an outer function.)
      boolean descendingOrder = true;
      if (mArgExprs.size() == 3)
      {
        // With three arguments, the third one gives the sort direction.
        Object val2 = getArgumentValue(2);
        if (val2 == null || !(val2 instanceof Integer))
        {
          throw new FormulaException("The 3rd argument is wrong.");
        }
        // Only the value 1 means ascending; 0, 2 or any other integer sorts descending.
        descendingOrder = (((Integer) val2).intValue() != 1);
        val1 = getArgumentValue(1);
        bindingExpression = mArgExprs.get(0);
      }
      else
      {
        // The constant argument gives the count, the other one is the
        // binding expression.
        if (mArgExprs.get(1).isConstant())
        {
          val1 = getArgumentValue(1);
          bindingExpression = mArgExprs.get(0);
        }
        else
        {
          val1 = getArgumentValue(0);
          bindingExpression = mArgExprs.get(1);
        }
        // Without an order argument, TOPN keeps the largest values and BOTTOMN the smallest.
        descendingOrder = isTopN;
      }
      // The count may come as an Integer or a Long (a number constant).
      pdg.setPriorityBufferInfo(((Number) val1).intValue(), descendingOrder);
      // A non-aggregated binding reads the first measure of each accessor instead of the current
      // datum index.
      if (!bindingExpression.isAggregation())
      {
        // Let's adopt the data in the beginning of the binding column.
        mDatumIndex = 0;
      }

      List<DataGrid.Accessor> dacc = mBaseDataGrid.getDatumAccessors();
      for (DataGrid.Accessor acc : dacc)
      {
        Number val = acc.getMeasure(mDatumIndex);
        // Cells with a null measure are never ranked, so they cannot take a top or bottom slot.
        if (val != null)
        {
          pdg.insertPrioriyAccessor(val, acc);
        }
      }
      // The grid is cast back to BaseDataGrid to copy the retained row and column indices onto
      // itself.
      BaseDataGrid bdg = (BaseDataGrid) pdg;
      mBaseDataGrid.setUpdatedRowIndices(bdg.getRowIndices());
      mBaseDataGrid.setUpdatedColumnIndices(bdg.getColumnIndices());
      return mBaseDataGrid;
    }
    else
    {
      throw new FormulaException("Wrong arguments.");
    }
  }

  /**
   * Computes the rank values according to the given order (of rows)
   * for each column.
   * 
   * @param indices List of row indices to sort (pass null to sort all rows)
   * @return Data grid that is updated with rank metrics
   * @throws FormulaException in case of invalid row indices
   */
  public Object computeRanks(List<Integer> indices) throws FormulaException
  {
    TableDataGrid tdg = (TableDataGrid) mBaseDataGrid;
    List<DataGrid.Row> rows = null;
    if (indices != null)
    {
      rows = new ArrayList<DataGrid.Row>();
      List<DataGrid.Row> allRows = tdg.getRows();
      for (Integer i : indices)
      {
        // Each index must be a valid row position in the full grid, or get throws
        // IndexOutOfBoundsException.
        rows.add(allRows.get(i.intValue()));
      }
    }
    else
    {
      // With null indices the grid's own row list is sorted in place, which reorders the grid
      // rows.
      rows = tdg.getRows();
    }

    // The sort uses the rows' natural ordering; the RANK loops below assume values never rise
    // along this order.
    Collections.sort(rows);
    if (mName.equals("TOPN") || mName.equals("BOTTOMN"))
    { // keep only the leading rows of the sorted order
      // The row count comes from the second argument, so this path expects topn(expr, num)
      // ordering.
      int total = ((Number) mArgExprs.get(1).getValue()).intValue();

      // In order not to chop off the list of rows which will totally ruin
      // an original data grid table, let's make a copy of retained indices,
      // then update metadata in the original data grid instance.
      List<Integer> ridx = new ArrayList<Integer>();
      List<Integer> cidx = new ArrayList<Integer>();
      int cnt = 0;
      for (DataGrid.Row row : rows)
      {
        // Pre-increment stops after exactly total rows; a total of 0 or less keeps none.
        if (++cnt > total)
        {
          break;
        }
        DataGrid.Accessor acc = row.getAccessor();
        int r = acc.getRowIndex();
        // Contains checks keep each row and column index once although several cells share them.
        if (!ridx.contains(r))
        {
          ridx.add(r);
        }
        int c = acc.getColumnIndex();
        if (!cidx.contains(c))
        {
          cidx.add(c);
        }      
      }
      // Now update indices in the original data grid.
      tdg.setUpdatedRowIndices(ridx);
      tdg.setUpdatedColumnIndices(cidx);
    }
    else if (mName.equals("RANK"))
    {
      // An empty row list throws here, and a null first measure throws NullPointerException.
      double prev = rows.get(0).getAccessor().getMeasure(mDatumIndex).doubleValue();
      rows.get(0).setMeasureAt(mDatumIndex, 1);
      int prevRank = 1;
      for (int i = 1; i < rows.size(); ++i)
      {
        DataGrid.Row r = rows.get(i);
        double curr = r.getAccessor().getMeasure(mDatumIndex).doubleValue();
        // Equal values keep the previous rank, so ties share a rank and the next distinct value
        // skips ahead. For 9, 7, 7, 5 the ranks are 1, 2, 2, 4.
        if (curr < prev)
        {
          // The new rank is current row's ordinal in the indexed row range.
          prevRank = i + 1;
          prev = curr;
        }
        r.setMeasureAt(mDatumIndex, prevRank);
      }
    }
    else if (mName.equals("PERCENT_RANK"))
    {
      int numRows = rows.size();
      // One row gives d = 0 but the loop never runs, so that row keeps 0.0 and no division
      // happens.
      double d = 1.0 * (numRows - 1);
      double prev = rows.get(0).getAccessor().getMeasure(mDatumIndex).doubleValue();
      rows.get(0).setMeasureAt(mDatumIndex, 0.0);
      int prevRank = 1;
      for (int i = 1; i < numRows; ++i)
      {
        DataGrid.Row r = rows.get(i);
        double curr = r.getAccessor().getMeasure(mDatumIndex).doubleValue();
        if (curr < prev)
        {
          // The new rank is current row's ordinal in the indexed row range.
          prevRank = i + 1;
          prev = curr;
        }
        // Percent rank is (rank - 1) / (rows - 1). For 9, 7, 7, 5 this is 0, 1/3, 1/3, 1.
        double percent_rank = (prevRank - 1) / d;
        r.setMeasureAt(mDatumIndex, percent_rank);
      }
    }

    if (tdg instanceof BaseDataGrid.TableGridImpl)
    {
      ((BaseDataGrid.TableGridImpl) tdg).updateIndices();
    }
    // Marks the ranks as computed so later evaluate calls return the grid without ranking again.
    bInitDone = true;
    return mBaseDataGrid;
  }

  protected Object evaluateRANK() throws FormulaException
  {
    if (mBaseDataGrid != null)
    {
      if (!bInitDone)
      {
        // Ranks are computed over all rows only on the first call while bInitDone is false.
        computeRanks(null);
      }
      return mBaseDataGrid;
    }
    else
    {
      // Without a data grid, RANK simply yields the value of its first argument.
      Expression expr = mArgExprs.get(0);
      expr.evaluate();
      return expr.getValue();
    }
  }

  protected Object evaluatePERCENT_RANK() throws FormulaException
  {
    if (mBaseDataGrid != null)
    {
      if (!bInitDone)
      {
        computeRanks(null);
      }
      return mBaseDataGrid;
    }
    else
    {
      Expression expr = mArgExprs.get(0);
      expr.evaluate();
      return expr.getValue();
    }
  }

  protected Object evaluateBUCKET() throws FormulaException
  {
    if (mBaseDataGrid != null)
    {
      if (!bInitDone)
      {
        BaseDataGrid.TableGridImpl tgi = (BaseDataGrid.TableGridImpl) mBaseDataGrid;
        Object sv = null;
        Object ev = null;
        Number numBreaks = 0;
        // With one argument the bucket count follows the cube-root rule. For 100 rows, cbrt is
        // about 4.64, twice that is 9.28, so 10 breaks.
        if (mArgExprs.size() == 1)
        {
          int n = tgi.getRows().size();
          // Number of breaks = ceil(2 * cube_root(n))
          double cbrtVal = Math.cbrt(n);
          double numBreaksDbl = Math.ceil(2.0 * cbrtVal);
          numBreaks = (int) numBreaksDbl;

          sv = tgi.getMinimum();
          ev = tgi.getMaximum();
        }
        else
        {
          // With two arguments the range comes from the grid's own minimum and maximum and only
          // the break count is given.
          if (mArgExprs.size() == 2)
          {
            // we may assume here that it's a TableGridImpl with the current data value
            // within the first arg (mBaseDataGrid) and the second arg is number of breaks
            sv = tgi.getMinimum();
            ev = tgi.getMaximum();
          }
          else
          {
            Expression start = mArgExprs.get(2);
            start.evaluate();
            sv = start.getValue();
            // Get the bucket's starting value
            if (sv instanceof Date)
            {
              // Dates become epoch milliseconds so deriveBucketValues can treat them as numbers.
              sv = Long.valueOf(((Date) sv).getTime());
            }
            Expression end = mArgExprs.get(3);
            end.evaluate();
            ev = end.getValue();
            // Get the bucket's ending value
            if (ev instanceof Date)
            {
              ev = Long.valueOf(((Date) ev).getTime());
            }
          }
          Expression breaks = mArgExprs.get(1);
          breaks.evaluate();
          // The break count argument is cast to Number; a non-numeric value throws
          // ClassCastException.
          numBreaks = (Number) breaks.getValue();
        }
        // Derive all the bucket values now.
        tgi.deriveBucketValues((Number) sv, (Number) ev, numBreaks);
      }
      return mBaseDataGrid;
    }
    else
    {
      Expression expr = mArgExprs.get(0);
      expr.evaluate();
      return expr.getValue();
    }
  }
  
  protected Object evaluateNTILE() throws FormulaException
  {
    if (mBaseDataGrid != null)
    {
      if (!bInitDone)
      {
        BaseDataGrid.TableGridImpl tgi = (BaseDataGrid.TableGridImpl) mBaseDataGrid;
        // We may safely assume that the first argument is a number of buckets/groups,
        // while the second one can be either an expression or column reference.
        Expression expr1 = mArgExprs.get(1);
        expr1.evaluate();
        // The count is read from index 1, though the comment above says the first argument gives
        // the count.
        int partitions = ((Number) expr1.getValue()).intValue();

        // Find out if order is descending
        boolean isDescending = false; // by default we have an ascending order
        if (mArgExprs.size() > 2)
        {
          Expression expr2 = mArgExprs.get(2);
          expr2.evaluate();
          Object obj = expr2.getValue();
          // A null direction leaves the default ascending order.
          if (obj != null)
          {
            String direction = obj.toString();
            direction = direction.toUpperCase();
            if (direction.startsWith(sDESC))
            {
              isDescending = true;
            }
          }
        }
        // Derive all the bucket values now.
        tgi.deriveNTILEValues(partitions, isDescending);
        return mBaseDataGrid;
      }
      else
      {
        // Get the current bucket index from the ExpressionField associated
        // with the BaseDataGrid instance.
        ExpressionField ef = ((BaseDataGrid.TableGridImpl) mBaseDataGrid).getExpressionField();
        return ef.getCurrentValue();
      }
    }
    else
    {
      Expression expr = mArgExprs.get(0);
      expr.evaluate();
      return expr.getValue();
    }
  }

  /**
   * Lets callers reset the flag so ranks or buckets are computed again on the next evaluation; a
   * null argument throws on unboxing.
   */
  public void setInitDone(Boolean initDone)
  {
    bInitDone = initDone;
  }
}

package oracle.xdo.template.mobile.dms.formula.function;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.mobile.dms.formula.DataField;
import oracle.xdo.template.mobile.dms.formula.DataGrid;
import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.TableDataGrid;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.impl.EvaluationContextImpl;
import oracle.xdo.template.mobile.dms.formula.util.InvalidArgumentException;

/**
 * The parent class for aggregation functions such as;
 *     SUM, AVG, MAX, MIN etc. This class also supports
 *     running variations.
 *
 **/
public abstract class AggregateFunction extends StatisticalFunction
{


  /**
   * Starts as the boxed Integer 0; getValue in this class reads mDoubleValue instead, so this
   * field only matters to subclasses that use it.
   */
  Number mValue = 0;
  double mDoubleValue = 0;
  /**
   * True by default, so nulls are left out of mCount until setIgnoreNull(false) is called.
   */
  boolean bIgnoreNull = true;
  boolean bInitDone = false;
  int mCount = 0;
  /** Rows that one running pass covers (a group); null means every row of the grid. */
  private List<Integer> mRunIndices = null;


  /**
   * Constructor
   *
   * @param  type               Token type of this function
   * @param  subExpressions      List of sub-expressions (arguments of this
   *                             function)
   * @param  ctx                 Expression context
   */
  protected AggregateFunction(Token.TYPE type,
                              List<Expression> subExpressions,
                              EvaluationContext ctx)
    throws InvalidArgumentException
  {
    // The superclass constructor sets mType, so the argument check below must run after it.
    super(type,subExpressions,ctx);

    validateArguments(subExpressions);
    // Caches the result type once; later calls to getResultType return this cached value, so the
    // switch in that method only runs this first time.
    mResultType = getResultType();
  }


  /**
   * Validates if the arguments given are correct and the types
   * are compatible. Each type of function has their own valid
   * argument counts and types.
   *
   * @param   arguments    List of arguments for this function
   * @throws InvalidArgumentException <code>InvalidArgumentException</code>
   */
  private void validateArguments(List<Expression> arguments)
    throws InvalidArgumentException
  {
    // Types not listed here, such as MSUM, get no argument check.
    switch (mType)
    {
    // m(expr), One and only expression must be a number type.
    case SUM     :
    case AVG     :
    case MAX     :
    case MIN     :
    case RSUM    :
    case RMAX    :
    case RMIN    :
    case MAVG    :
      validateArgumentCount(arguments,1,1);
      validateArgumentType(arguments,0,ExpressionContext.DATA_TYPE.NUMBER);
      break;
    // m(expr), One and only expression can be any type, just a count.
    case COUNT   :
    case RCOUNT  :
    case COUNTD  :
    case FIRST   :
    case LAST    :
      validateArgumentCount(arguments,1,1);
      break;
    }
  }


  /**
   * Checks if the value should be counted toward aggrgration
   *
   * @param value the value use to increment the count. If this is
   *              null and bIgnoreNull is <code>false</code> then,
   *              we should increment the count.
   * @return <code>true</code> if to increment the count.
   */
  protected boolean preIncrement(Object value)
  {
    // A null is counted only when nulls are not ignored; the caller learns from the return value
    // whether to fold the value in.
    if(value==null && bIgnoreNull)
    {
      return false;
    }
    else
    {
      // With bIgnoreNull false a null is counted here too, which raises the divisor of an average.
      mCount++;
      return true;  // should increament
    }
  }



  /**
   * Initializes internal data structures.
   */
  void initialize()
  {
    // leave it empty
  }


  /**
   * {@inheritDoc }
   */
  public boolean isIntergral()
  {
    return false;
  }

  /**
   * This increment counter by 1. Each aggregation function
   * must implement this method alone with the evaluate
   * method for an aggregation.
   *
   * @param  value The value that has been counted.
   */
  public void increment(Object value)
  {
    // leave empty
  }


  /**
   * Returns the total count.
   *
   * @return The total count
   */
  public int getCount()
  {
    return mCount;
  }


  /**
   * Sets the ignoreNull property, If <code>isIgnoreNull</code> is <code>true</code>
   * the <code>increment()</code> will assume that <code>null</code> values
   * do not count toward evaluation.
   *
   * @param isIgnoreNull  <code>true</code> if ignore <code>null</code> value.
   */
  public void setIgnoreNull(boolean isIgnoreNull)
  {
    bIgnoreNull = isIgnoreNull;
  }

  /**
   *  Initialize internal counters, etc.
   */
  protected void _initialize()
  {
    // Only this class's counters are reset; subclasses reset their own state in initialize.
    bInitDone    = false;
    mCount       = 0;
    mDoubleValue = 0;
  }

  /**
   * Clear all counters etc. so it can be run again.
   *
   * @see #initialize()
   */
  public void clear()
  {
    // Calls the package-level initialize, which is empty here, so the counters are only reset if a
    // subclass overrides it; _initialize is not called from here.
    initialize();
  }

  /**
   * This function always returns <code>true</code>; All aggrgation
   * functions must override this method.
   *
   * @return <code>true</code>, always returns true.
   */
  public boolean isAggregation()
  {
    return true;
  }

  /**
   * Returns the evaluated value for an aggregation. This
   * function may throw an unchecked exception such as
   * <code>NullPointerException</code> or something
   *
   * @return The aggregated value.
   *
   */
  public Number getValue()
  {
    // mDoubleValue is returned boxed as a Double.
    return mDoubleValue;
  }

  /**
   * Computes one element at a time for the given value.
   * Each Aggregation function must implement this for
   * a scalar evaluation.
   *
   * @param  args   List of arguments.
   * @return the current aggregated value
   */
  public double evaluate(double... args)
  {
    // Only the first argument is used; any others are ignored.
    increment(args[0]);
    return mDoubleValue;
  }


  /**
   * Moving sum over the rows of the current group, or the whole grid, written in place into the
   * bound grid.
   */
  DataGrid computeMSUM() throws FormulaException
  {
    List<DataGrid.Accessor> accessors = runningAccessors();
    int sz = accessors.size();
    if (sz == 0)
      return mBaseDataGrid;
    // The first row seeds the buffer but keeps its own value; every later row is replaced by the
    // buffer's sum so far. An empty grid is returned as it is.
    Number prev = accessors.get(0).getMeasure(mDatumIndex);
    mDataBuffer.add( prev ); // add the first one
    for(int i=1;i<sz;i++)
    {
      DataGrid.Accessor acc = accessors.get(i);
      Number curr = acc.getMeasure(mDatumIndex);
      mDataBuffer.add(curr);
      acc.setMeasure(mDatumIndex,
                         mDataBuffer.getSum());
    }
    return mBaseDataGrid;
  }

  /**
   * Moving average counterpart of computeMSUM, also written in place.
   */
  DataGrid computeMAVG() throws FormulaException
  {
    List<DataGrid.Accessor> accessors = runningAccessors();
    int sz = accessors.size();
    if (sz == 0)
      return mBaseDataGrid;
    // Same pattern as computeMSUM, but each later row gets the buffer's average.
    Number prev = accessors.get(0).getMeasure(mDatumIndex);
    mDataBuffer.add( prev ); // add the first one
    for(int i=1;i<sz;i++)
    {
      DataGrid.Accessor acc = accessors.get(i);
      Number curr = acc.getMeasure(mDatumIndex);
      mDataBuffer.add(curr);
      acc.setMeasure(mDatumIndex,
                     mDataBuffer.getAverage());
    }
    return mBaseDataGrid;
  }

  DataGrid computeRSUM() throws FormulaException
  {
    List<DataGrid.Accessor> rows = new ArrayList<DataGrid.Accessor>();
    // Without a group the rows come from the TableDataGrid itself, so the bound grid must be a
    // TableDataGrid here.
    if (mRunIndices == null)
      for (DataGrid.Row row : ((TableDataGrid) mBaseDataGrid).getRows())
        rows.add(row.getAccessor());
    else
      rows = runningAccessors();
    int sz = rows.size();
    if (sz == 0)
      return mBaseDataGrid;
    DataGrid.Accessor acc0 = rows.get(0);
    Number prev = acc0.getMeasure(mDatumIndex);
    // A NaN in the first row starts the running sum at 0 without writing that 0 back to the row.
    if(prev instanceof Double && ((Double) prev).isNaN() )
    {
      prev = 0D;
    }
    for(int i=1;i<sz;i++)
    {
      DataGrid.Accessor acc = rows.get(i);
      Number curr = acc.getMeasure(mDatumIndex);
      // Rows holding NaN or null keep their value and do not advance the total. For example, 1,
      // NaN, 2 becomes 1, NaN, 3.
      if( !(curr instanceof Double && ((Double) curr).isNaN()) )
      {
        // A null row after a running total has started is left as it is. So is a null while the
        // total is still null.
        if(prev!=null && curr!=null)
        {
          double v = curr.doubleValue() + prev.doubleValue();
          acc.setMeasure(mDatumIndex,v);
          prev = Double.valueOf(v);
        }
        else if(prev==null && curr!=null)
        {
          // The first non-null value after leading nulls becomes the running total, and its row is
          // left as it is.
          prev = curr;
        }
      }
    }
    return mBaseDataGrid;
  }


  DataGrid computeRCOUNT() throws FormulaException
  {
    List<DataGrid.Accessor> accessors = runningAccessors();
    int sz = accessors.size();
    if (sz == 0)
      return mBaseDataGrid;
    // The first row keeps its own value and seeds the count. Null rows are skipped and keep their
    // null.
    Number prev = accessors.get(0).getMeasure(mDatumIndex);
    for(int i=1;i<sz;i++)
    {
      DataGrid.Accessor acc = accessors.get(i);
      Number curr = acc.getMeasure(mDatumIndex);
      if (prev != null && curr != null)
      {
        // Summing in int truncates fractional measures, so 1.5 and 2.5 give 3.
        int v = curr.intValue() + prev.intValue();
        acc.setMeasure(mDatumIndex,v);
        prev = Integer.valueOf(v);
      }
      else if (prev == null && curr != null)
      {
        prev = curr;
      }
    }
    return mBaseDataGrid;
  }


  DataGrid computeRMAX() throws FormulaException
  {
    List<DataGrid.Accessor> accessors = runningAccessors();
    int sz = accessors.size();
    // This is the smallest positive double, not the most negative one, but it is replaced by the
    // first non-null value before any comparison. If every value is null, the loops leave the grid
    // unchanged.
    double maxSoFar = Double.MIN_VALUE;
    // This is the first non-null row, and the rewrite loop starts just after it. Rows before it
    // are null and stay null.
    int start = 0;
    for (int i=0;i<sz;i++ )
    {
      DataGrid.Accessor acc = accessors.get(i);
      Number curr = acc.getMeasure(mDatumIndex);
      if (curr != null)
      {
        maxSoFar = curr.doubleValue();
        start = i;
        break;
      }
    }

    for (int i=start+1;i<sz;i++ )
    {
      DataGrid.Accessor acc  = accessors.get(i);
      Number   curr = acc.getMeasure(mDatumIndex);

      if(curr!=null)
      {
        double v = curr.doubleValue();
        // A row is rewritten only when an earlier value was larger; a new maximum stays as it is
        // and becomes the running max. For example, 3, 1, 5 becomes 3, 3, 5.
        if(maxSoFar > v)
        {
          accessors.get(i).setMeasure(mDatumIndex,maxSoFar);
        }
        else
        {
          maxSoFar = v;
        }
      }
    }
    return mBaseDataGrid;
  }


  DataGrid computeRMIN() throws FormulaException
  {
    List<DataGrid.Accessor> accessors = runningAccessors();
    int sz = accessors.size();
    // Replaced by the first non-null value before any comparison, like maxSoFar in computeRMAX.
    double minSoFar = Double.MAX_VALUE;
    int start = 0;
    for (int i=0;i<sz;i++ )
    {
      DataGrid.Accessor acc = accessors.get(i);
      Number curr = acc.getMeasure(mDatumIndex);
      if (curr != null)
      {
        minSoFar = curr.doubleValue();
        start = i;
        break;
      }
    }

    for (int i=start+1;i<sz;i++ )
    {
      DataGrid.Accessor acc  = accessors.get(i);
      Number   curr = acc.getMeasure(mDatumIndex);

      if(curr!=null)
      {
        double v = curr.doubleValue();
        // The mirror of computeRMAX: 3, 5, 1 becomes 3, 3, 1.
        if(minSoFar < v)
        {
          accessors.get(i).setMeasure(mDatumIndex,minSoFar);
        }
        else
        {
          minSoFar = v;
        }
      }
    }
    return mBaseDataGrid;
  }

  /**
   * {@inheritDoc }
   */
  public Object evaluate() throws FormulaException
  {
    // When a grid is bound, the running and moving types rewrite the grid in place and return it;
    // any other type returns the grid untouched.
    if (mBaseDataGrid != null && mDatumIndex >= 0)
    {
      // With a grid bound, evaluate requires it to be a TableDataGrid.
      TableDataGrid tdg = (TableDataGrid) mBaseDataGrid;
      switch(mType)
      {
      case RSUM   : return computeRSUM();

      case RMAX   : return computeRMAX();

      case RMIN   : return computeRMIN();

      case MAVG   : return computeMAVG();

      case RCOUNT : return computeRCOUNT();

      case MSUM   : return computeMSUM();

      default     : return tdg;
      }
    }

    // Resets state before scanning, so repeated evaluations do not add up.
    clear(); // prepare

    // Every validated type takes exactly one argument, and only the first is scanned.
    Expression argExpr = mArgExprs.get(0);
    EvaluationContext ectx = argExpr.getEvaluationContext();

    List<Integer> indices = ectx.getGroupIndices();
    // With group indices only the rows of that group are visited; without them every row of the
    // data set is visited.
    int sz = (indices != null) ? indices.size() : ectx.getDataSetSize();

    Object value = null;
    int    i     = 0;
    // the row the rest of the formula is bound to, bound again after the scan
    int    current = ((EvaluationContextImpl) ectx).getCurrentBindingIndex();

    if(indices==null)
    {
      for(i = 0; i < sz; i++)
      {
        // bind everything in the context.
        ectx.bindFieldVariablesAt(i);
        argExpr.evaluate();
        value = argExpr.getValue();

        increment(value);
      }
    }
    else
    {
      for(i = 0; i < sz; i++)
      {
        // bind everything in the context.
        ectx.bindFieldVariablesAt(indices.get(i));
        argExpr.evaluate();
        value = argExpr.getValue();

        increment(value);
      }
    }
    // A negative index means nothing was bound before the scan, so the context stays on the last
    // scanned row.
    if(current >= 0)
      ectx.bindFieldVariablesAt(current);

    // Integer-typed results such as COUNT are truncated to int.
    if(getResultType() == ExpressionContext.DATA_TYPE.INTEGER)
    {
      return getValue().intValue();
    }
    else
    {
      return getValue();
    }
  }


  /**
   * This function runs simple aggregation over the data field
   * of the first argument.
   * @param arguments
   * @param ectx
   * @return An aggregate result.
   */
  public Number runSimpleAggregation(List<Expression> arguments,
                                     EvaluationContext ectx)
  {
    mArgExprs = arguments;
    List<Integer> indices = ectx.getGroupIndices();
    // Values are read straight from the first argument's data field. The argument expression is
    // not evaluated and the binding of the context never changes.
    DataField fd = arguments.get(0).getDataField();
    int sz = (indices != null) ? indices.size() : ectx.getDataSetSize();
    Object value = null;
    int    i     = 0;
    if(indices==null)
    {
      // Clears first so a second call does not add to the first.
      clear();
      for(i = 0; i < sz; i++)
      {
        value = fd.getValue(i);
        // Typed null markers and NaN are skipped here, as decided by isNullValue.
        if(!FunctionLibrary.isNullValue(value))
        {
          increment(value);
        }
        else
        {
          // Double.MIN_VALUE still reaches increment even when isNullValue reports it as null, so
          // the subclass decides what to do with it.
          if(value instanceof Double && ((Double) value).doubleValue() == Double.MIN_VALUE)
            increment(value);
        }
      }
    }
    else
    {
      clear();
      for(i = 0; i < sz; i++)
      {
        value = fd.getValue(indices.get(i));
        if(!FunctionLibrary.isNullValue(value))
        {
          increment(value);
        }
        else
        {
          if(value instanceof Double && ((Double) value).doubleValue() == Double.MIN_VALUE)
            increment(value);
        }
      }
    }
    if(getResultType() == ExpressionContext.DATA_TYPE.INTEGER)
    {
      return getValue().intValue();
    }
    else
    {
      return getValue();
    }

  }

  /**
   * It returns result type.
   * By default, it will use ResultType in its argument.
   * @return resulting data type of this function.
   */
  public ExpressionContext.DATA_TYPE getResultType()
  {
    // The constructor sets this, so after construction the cached type is always returned.
    if(mResultType!=null)
      return mResultType;

    switch(mType)
    {
    case SUM : case AVG : case MAX : case MIN :
      return ExpressionContext.DATA_TYPE.DOUBLE;
    case COUNT : case RCOUNT : case COUNTD :
      return ExpressionContext.DATA_TYPE.INTEGER;
    default :
      // With no arguments the type is GENERIC; otherwise the result takes the type of the first
      // argument.
      if(mArgExprs==null || mArgExprs.size()<=0)
        return ExpressionContext.DATA_TYPE.GENERIC;
      return mArgExprs.get(0).getDataType();
    }
  }


  public Object getFirstOrLast(boolean isFirst)
    throws FormulaException
  {
    Expression argExpr = mArgExprs.get(0);
    EvaluationContext ectx = argExpr.getEvaluationContext();
    List<Integer> indices = ectx.getGroupIndices();
    int sz = (indices != null) ? indices.size() : ectx.getDataSetSize();

    // An empty group gives null. When there are no indices, an empty data set gives index -1 for
    // LAST.
    if(indices!=null && indices.size()==0)
      return null;
    // bind the first or last row of the group (or data set) to the context
    int idx = (indices==null) ? (isFirst ? 0 : sz-1) :
              (isFirst ? indices.get(0) : indices.get(sz-1));

    int current = ((EvaluationContextImpl) ectx).getCurrentBindingIndex();
    // Binds a single row and evaluates the argument there; nothing is counted.
    ectx.bindFieldVariablesAt(idx);
    argExpr.evaluate();
    Object value = argExpr.getValue(); // no increment is needed, we just return the first value
    // Restores the row the rest of the formula was bound to.
    if(current >= 0)
      ectx.bindFieldVariablesAt(current);
    return value;
  }



  /**
   * Group indices are positions in the grid's full accessor list, and each must be within its
   * size.
   */
  private List<DataGrid.Accessor> runningAccessors()
  {
    List<DataGrid.Accessor> all = mBaseDataGrid.getDatumAccessors();
    if (mRunIndices == null)
      return all;
    List<DataGrid.Accessor> sub = new ArrayList<DataGrid.Accessor>();
    for (Integer i : mRunIndices)
      sub.add(all.get(i));
    return sub;
  }

  /**
   * Runs a running aggregate (RSUM, RCOUNT, RMAX, RMIN, MSUM, MAVG) over the bound grid,
   * restarting for the given rows (a group; null means all rows). Before a grid is bound, the
   * value is the argument's value in the current row, which the running pass later accumulates.
   */
  public Object evaluateRunningAggregates(List<Integer> indices) throws FormulaException
  {
    // Without a bound grid or measure index there is nothing to rewrite, so only this row's
    // argument value is returned.
    if (mBaseDataGrid == null || mDatumIndex < 0)
    {
      Object v = getArgumentValue(0);
      if (mType == Token.TYPE.RCOUNT)
        return (v == null || "".equals(v)) ? 0 : 1;
      return v;
    }
    // The group's rows are kept only for this call. The finally block clears them even on an
    // exception, so a later call without indices covers the whole grid again.
    mRunIndices = indices;
    try
    {
      // Clears the moving window so MSUM and MAVG do not carry values over from the previous
      // group.
      if (mDataBuffer != null)
        mDataBuffer.clear();
      // An empty group leaves every row of the grid as it is.
      if (indices != null && indices.isEmpty())
        return mBaseDataGrid;
      return evaluate();
    }
    finally
    {
      mRunIndices = null;
    }
  }
}

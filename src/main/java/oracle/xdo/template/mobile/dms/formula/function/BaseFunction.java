package oracle.xdo.template.mobile.dms.formula.function;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Function;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.util.InvalidArgumentException;
import oracle.xdo.template.mobile.dms.formula.util.MessageUtil;
import oracle.xdo.template.mobile.dms.formula.util.ResourcesKeys;

/**
 * The base abstract <code>Function</code> implementation
 * which provides some default methods for sub-classes.
 *
 */
abstract public class BaseFunction implements Function, ResourcesKeys
{
  /** The name of this function, typically fetched from Token type.*/
  String mName;
  /** The token type of this function.*/
  Token.TYPE mType;
  /** A list of expressions, representing arguments for this function.*/
  List<Expression> mArgExprs;
  /** The evaluation context that describes current scope of this function */
  EvaluationContext mEvalContext;
  /** The source expression text for this function.*/
  String mExpressionText;

  /* Data type of the result from this function.*/
  ExpressionContext.DATA_TYPE mResultType = null;

  /**
   * Constructs a function, with the specified token type and arguments
   * as input expression and evaluation context.
   * 
   * @param tokenType Constant value of the function type
   * @param subExpressions list of expressions, representing arguments for this function
   * @param ctx Evaluation context for this function 
   */
  protected BaseFunction(Token.TYPE tokenType, 
                         List<Expression> subExpressions,
                         EvaluationContext ctx)
  {
    mName = tokenType.toString();
    mType = tokenType;
    mArgExprs = subExpressions;
    mEvalContext = ctx;
    mExpressionText = ctx.getExpressionText();
  }

  /**
   * Constructs a function with the given name and an empty argument list.
   * 
   * @param name The constant name of the function type
   */
  protected BaseFunction(String name)
  {
    mName = name;
    mType = Token.SYMBOL2TYPE.get(name);
    mArgExprs = new ArrayList<Expression>();
  }

  /**
   * Validate if the given function argument list are legitimate with regard to
   * the argument count.
   *  
   * @param arguments A list of expressions, supposedly to be argument to this function,
   *          array field may be NULL for a special function
   * @param lb The lower bound of the number of expressions
   * @param ub The upper bound of the number of expressions
   * @throws InvalidArgumentException when illegal arguments are passed into
   *          the method
   */
  protected void validateArgumentCount(List<Expression> arguments, int lb, int ub)
    throws InvalidArgumentException
  {
    // A null argument list counts as zero arguments.
    int argCnt = (arguments != null) ? arguments.size() : 0;
    if (lb == ub)
    {
      if (lb != argCnt)
      {
        // Reports arguments.size(), so a null list passing the count check would throw
        // NullPointerException here.
        throw new IllegalArgumentException(MessageUtil.format("ILLEGAL_ARG",
                                                              mType.name(),
                                                              mExpressionText,
                                                              arguments.size(),
                                                              0,
                                                              lb));
      }
    }
    else if (lb < ub)
    {
      if (argCnt < lb || argCnt > ub)
      {
        // Integer.MAX_VALUE as the upper bound means no limit, so the message names only the lower
        // bound.
        if (ub < Integer.MAX_VALUE) // bounded range; otherwise only the lower bound is reported
        {
          throw new IllegalArgumentException(MessageUtil.format("ILLEGAL_ARG",
                                                                mType.name(),
                                                                mExpressionText,
                                                                arguments.size(),
                                                                1,
                                                                lb,
                                                                ub));
        }
        else
        {
          throw new IllegalArgumentException(MessageUtil.format("ILLEGAL_ARG",
                                                                mType.name(),
                                                                mExpressionText,
                                                                arguments.size(),
                                                                2,
                                                                lb));
        }
      }
    }
  }
  
  /**
   * Validates the argument type at a given position for this function
   * 
   * @param arguments A list of expressions, supposedly to be argument to this function
   * @param index Position of the argument in the list
   * @param expectedType The expected data type
   * @throws InvalidArgumentException when illegal arguments are passed into
   *          the method
   */
  protected void validateArgumentType(List<Expression> arguments,
                                      int index, ExpressionContext.DATA_TYPE expectedType)
                              throws InvalidArgumentException
  {
    Expression expr = arguments.get(index);

    ExpressionContext.DATA_TYPE type = expr.getDataType();
    if (!compatibleTypes(type, expectedType))
    {
      // CASE reports the raw index while other functions report a one-based position.
      if (mType == Token.TYPE.CASE)
      {
        // The case constructor is special, since it takes up to two branch
        // expressions to check for data type compatibility, instead of 
        // only one for any other function. 
        throw new InvalidArgumentException(MessageUtil.format("INVALID_ARG",
                                                              mType.name(),
                                                              mExpressionText,
                                                              type,
                                                              expectedType,
                                                              index));
      }
      else
      {
        throw new InvalidArgumentException(MessageUtil.format("INVALID_ARG",
                                                              mType.name(),
                                                              mExpressionText,
                                                              type,
                                                              expectedType,
                                                              index + 1));
      }
    }
  }

  /**
   * Validates if the data type of an expression at the given position
   * is contained in the given list of data types (of arguments)
   * for the current function.
   * 
   * @param arguments A list of expressions, supposedly to be argument to this function
   * @param index Position of the data type in list
   * @param expectedTypes A list of data types
   * @throws InvalidArgumentException when illegal arguments are passed into
   *          the method
   */
  protected void validateArgumentType(List<Expression> arguments,
                                      int index, List<ExpressionContext.DATA_TYPE> expectedTypes)
                              throws InvalidArgumentException
  {
    Expression expr = arguments.get(index);

    boolean matched = false;
    ExpressionContext.DATA_TYPE type = expr.getDataType();
    // The argument passes if its type is compatible with any listed type.
    for (ExpressionContext.DATA_TYPE ty : expectedTypes)
    {
      if (compatibleTypes(type, ty))
      {
        matched = true;
        break;
      }
    }
    if (!matched)
    {
      throw new InvalidArgumentException(MessageUtil.format("INVALID_ARG",
                                                            mType.name(),
                                                            mExpressionText,
                                                            type,
                                                            expectedTypes.toString(),
                                                            index + 1));
    }
  }

  /**
   * Returns the number of arguments of this function.
   */
  public int getNumberOfArguments()
  {
    // A null argument list counts as zero arguments.
    return (mArgExprs != null) ? mArgExprs.size() : 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getName()
  {
    return mName;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAggregation()
  {
    // Most of the functions are not aggregation functions.
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Token.TYPE getTokenType()
  {
    return mType;
  }

  /**
   * Evaluates the argument at the given position and returns its value,
   * with the null markers of its data type mapped to null.
   */
  protected Object getArgumentValue(int argIndex)
    throws FormulaException
  {
    // An index past the end throws InvalidArgumentException here, before any evaluation.
    ExpressionContext.DATA_TYPE dt = getArgumentType(argIndex);
    Object val = null;
    if (mArgExprs != null && argIndex < mArgExprs.size())
    {
      Expression expr = mArgExprs.get(argIndex);
      if (expr != null)
      {
        expr.evaluate();
        val = expr.getValue();
        if (val != null)
        {
          switch (dt)
          {
            case DOUBLE:
            {
              // For doubles both Double.MIN_VALUE and NaN mean null.
              if (((Double) val).doubleValue() == Double.MIN_VALUE
                  || Double.isNaN(((Double) val).doubleValue()))
              {
                val = null;
              }
              break;
            }
            case INTEGER:
            {
              // MIN_VALUE stands for a null value
              if (val instanceof Integer)
              {
                if (((Integer) val).intValue() == Integer.MIN_VALUE)
                {
                  val = null;
                }
              }
              else if (val instanceof Long)
              {
                long lval = ((Long) val).longValue();
                if (lval == Long.MIN_VALUE)
                {
                  val = null;
                }
                else if (lval<= Integer.MAX_VALUE && lval >= Integer.MIN_VALUE)
                {
                  val = Integer.valueOf((int) lval);
                }
                else if (expr.isConstant())
                {
                  // A huge constant is only logged and stays a Long, so an Integer cast later
                  // fails.
                  Logger logger =
                    Logger.getLogger("oracle.xdo.template.mobile.dms.formula.function");
                  logger.warning("Huge constant integer argument encountered: "
                                 + lval + " for function " + mName + "!");
                }
              }
              else
              {
                // Any other value type for an INTEGER argument is rejected.
                throw new InvalidArgumentException(
                  MessageUtil.format("INVALID_ARG",
                                     mType.name(),
                                     mExpressionText,
                                     dt,
                                     ExpressionContext.DATA_TYPE.INTEGER,
                                     argIndex));
              }
              break;
            }
            case LONG:
            {
              // MIN_VALUE stands for a null value
              if (((Long) val).longValue() == Long.MIN_VALUE)
              {
                val = null;
              }
              // No precision should be lost here
              break;
            }
            case DATE:
            {
              if (val instanceof String && ((String) val).length() > 0)
              {
                // Non-empty date strings are parsed as XSD dates by the evaluation context.
                val = mEvalContext.xsdDateStringToDate((String) val);
              }
              else if ("".equals(val) || val == ExpressionContext.DATE_NULL)
              {
                val = null;
              }
              break;
            }
            default:
              break;
          }
        }
      }
    }
    else
    {
      String err = "Function " + mName + " doesn't have "
                   + argIndex + "th argument.";
      throw new InvalidArgumentException(err);
    }
    return val;
  }

  /**
   * Returns the data type of the argument at the given position.
   */
  protected ExpressionContext.DATA_TYPE getArgumentType(int argIndex)
    throws InvalidArgumentException
  {
    if (mArgExprs != null && argIndex < mArgExprs.size())
    {
      Expression expr = mArgExprs.get(argIndex);
      if (expr != null)
      {
        return expr.getDataType();
      }
    }
    else
    {
      String err = "Function " + mName + " doesn't have "
                    + argIndex + "th type.";
      throw new InvalidArgumentException(err);
    }
    // An existing slot holding a null expression yields a null type instead of an error.
    return null;
  }

  /**
   * Tells whether or not two values are compatible between each other i.e.
   * they could be merged through some formula functions.
   * Note, this function doesn't check compatibility of the types but
   * of the values instead.
   * 
   * @param value1 First value to check
   * @param value2 Second value to check
   *
   * @return true if object types are compatible, otherwise false
   */
  protected boolean compatibleValues(Object value1, Object value2)
  {
    if (value1 instanceof String)
    {
      // Assumes value2 has the same type as value1; a mismatch throws ClassCastException.
      return ((String) value1).compareTo((String) value2) == 0;
    }
    else if (value1 instanceof Number)
    {
      return ((Number) value1).doubleValue() == ((Number) value2).doubleValue();
    }
    else if (value1 instanceof Date)
    {
      return ((Date) value1).getTime() == ((Date) value2).getTime();
    }
    else if (value1 instanceof Boolean && value2 instanceof Boolean)
    {
      // Two booleans count as compatible when they hold the same value.
      return ((Boolean) value1).booleanValue() == ((Boolean) value2).booleanValue();
    }
    return false;
  }

  /**
   * Returns true for compatible base types such as numeric, boolean, text
   * and date.
   * 
   * @param type1 First type to check
   * @param type2 Second type to check
   * 
   * @return true if both types are compatible, otherwise false
   */
  static public boolean compatibleTypes(ExpressionContext.DATA_TYPE type1, ExpressionContext.DATA_TYPE type2)
  {
    boolean compatible = false;
    if (type1 != null && type2 != null)
    {
      // Any two numeric types match each other; the other types match only themselves, and a null
      // type matches nothing.
      if ((ExpressionContext.NUMBER_TYPES.contains(type1)
          && ExpressionContext.NUMBER_TYPES.contains(type2))
        ||
        (type1 == ExpressionContext.DATA_TYPE.TEXT && type2 == ExpressionContext.DATA_TYPE.TEXT)
        ||
        (type1 == ExpressionContext.DATA_TYPE.DATE && type2 == ExpressionContext.DATA_TYPE.DATE)
        ||
        (type1 == ExpressionContext.DATA_TYPE.BOOLEAN && type2 == ExpressionContext.DATA_TYPE.BOOLEAN))
      {
         compatible = true;
      }
    }
    return compatible;
  }

}

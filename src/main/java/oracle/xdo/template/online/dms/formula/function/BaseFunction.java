package oracle.xdo.template.online.dms.formula.function;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Function;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidArgumentException;
import oracle.xdo.template.online.dms.formula.util.MessageUtil;
import oracle.xdo.template.online.dms.formula.util.ResourcesKeys;

/**
 *
 * BaseFunction class provides a skeleton class for all supported formula functions.
 */
public abstract class BaseFunction implements Function, ResourcesKeys
{
  String mName;
  Token.TYPE mType;
  ExpressionContext.DATA_TYPE mResultType = null;
  List<Expression> mArgExprs = null;
  EvaluationContext mEvalContext = null;
   String mExpressionText = null;

  /**
   * Constructor
   * @param type function token type
   * @param expressions list of expressions
   * @param ctx evaluation context
   */
  protected BaseFunction(Token.TYPE type, List<Expression> expressions, EvaluationContext ctx)
  {
    mName      = type.toString();
    mType      = type;
    mArgExprs  = expressions;
    mEvalContext = ctx;
    // ctx must not be null; the text is kept for use in error messages.
    mExpressionText = ctx.getExpressionText();
  }

  /**
   * Constructor
   * @param name name of function
   */
  protected BaseFunction(String name)
  {
    mName      = name;
    // The type is looked up by symbol name and is null if the name is unknown.
    mType      = Token.SYMBOL2TYPE.get(name);
    mArgExprs  = new ArrayList<Expression>(); // empty
  }


  protected void validateArgumentCount(List<Expression> arguments, int lb, int ub)
    throws InvalidArgumentException
  {
    int argCnt = (arguments!=null)?arguments.size():0;
    // When lb equals ub, exactly that many arguments are required. When ub is Integer.MAX_VALUE,
    // only the lower bound appears in the message (form 2). If lb is greater than ub, nothing is
    // checked.
    if(lb == ub && lb != argCnt)
    {
      // This throws an unchecked IllegalArgumentException, not the declared
      // InvalidArgumentException.
      throw new IllegalArgumentException(
          MessageUtil.format("ILLEGAL_ARG",
                             mType.name(),
                              mExpressionText,   // Given expression(?)
                             Integer.valueOf(argCnt), // current number of arguments
                             0,lb));
    }
    else if(lb < ub && (argCnt < lb || argCnt > ub))
    {
      if(ub < Integer.MAX_VALUE)
      {
        throw new IllegalArgumentException(
            MessageUtil.format("ILLEGAL_ARG",
                               mType.name(),
                               mExpressionText,     // Given expression:
                               Integer.valueOf(argCnt), // current number of arguments
                                1,lb, ub));
      }
      else
      {
        throw new IllegalArgumentException(
            MessageUtil.format("ILLEGAL_ARG",
                               mType.name(),
                             mExpressionText,     // Given expression:
                             Integer.valueOf(argCnt), // current number of arguments
                               2,lb));
      }
    }
  }

  protected void validateArgumentType(List<Expression> arguments,
                                      int index, ExpressionContext.DATA_TYPE expectedType)
    throws InvalidArgumentException
  {
    Expression expr  = arguments.get(index);
    ExpressionContext.DATA_TYPE type  = expr.getDataType();
    if(!compatibleTypes(type,expectedType))
    {
      if(mType==Token.TYPE.CASE) // a special case, we don't know which index we are working.
      {
        throw new InvalidArgumentException(
            MessageUtil.format("INVALID_ARG",
                               mType.name(),
                             mExpressionText,     // Given expression:
                             type, expectedType, index ));
      }
      else
      {
         throw new InvalidArgumentException(
            MessageUtil.format("INVALID_ARG",
                                mType.name(),
                              mExpressionText,     // Given expression:
                               type, expectedType, (index+1)));
      }
    }
  }

  /**
   * Gets number of arguments in this function.
   *
   * @return number of arguments in this function.
   */
  public int getNumberOfArguments()
  {
    return (mArgExprs!=null)?mArgExprs.size():0;
  }


  /**
   * Gets the name of current function.
   *
   * @return Function name
   */
  public String getName()
  {
    return mName;
  }


  /**
   * This is a hook to be implemented by each function.
   *
   * @return <code>true</code> if current function is Aggregation function
   */
  public boolean isAggregation()
  {
    return false;
  }


  /**
   * Gets token type of this function
   *
   * @return token type
   */
  public Token.TYPE getTokenType()
  {
    return mType;
  }


  /**
   * This function, called from sub classes, evaluates the arugment
   * to obtain its value. Note: This is NOT an aggregation.
   *
   * @param argIndex The zero-based argument position. For an example,
   *        if you need to work on only the second argument
   *        pass 1 as this value.
   * @return The validate value from the result expression
   * @see oracle.xdo.template.online.dms.formula.Expression#evaluate()
   * @see oracle.xdo.template.online.dms.formula.Expression#getValue()
   */
  protected Object getArgumentValue( int argIndex )
    throws FormulaException
  {
    // Called first so that an index out of range fails with a "type" message before any
    // evaluation.
    ExpressionContext.DATA_TYPE dt = getArgumentType(argIndex);
    Object val = null;

    if (   null != mArgExprs
        && argIndex < mArgExprs.size() )
    {
      Expression expr = mArgExprs.get(argIndex);

      if ( null != expr )
      {
        expr.evaluate();
        val = expr.getValue();
        if(val!=null)
        {
          switch(dt)
          {
          case DOUBLE :
            // Any MIN_VALUE or NaN is treated as a null marker. The casts assume the runtime value
            // matches the declared type, or a ClassCastException follows.
            if(((Double)val).doubleValue()==Double.MIN_VALUE
               || Double.isNaN(((Double)val).doubleValue()))
              val = null;
            break;
          case LONG :
            if(((Long) val).longValue()==Long.MIN_VALUE)
              val = null;
            break;
          case INTEGER : // in this case val should be whether integer or long
            if(val instanceof Integer)
            {
              if(((Integer)val).intValue()==Integer.MIN_VALUE)
                val = null;
            }
            else if (val instanceof Long)
            {
              if(((Long) val).longValue()==Long.MIN_VALUE)
                val = null;
            }
            else
              throw new InvalidArgumentException(
                  MessageUtil.format("INVALID_ARG",
                                     mType.name(),   //0
                                   mExpressionText,     // Given expression:
                                     dt, ExpressionContext.DATA_TYPE.INTEGER, argIndex ));
            break;
          case DATE :
            if(val instanceof String && !((String)val).isEmpty())
            {
              // Non-empty strings in a DATE argument are parsed as XSD dates.
              val = mEvalContext.xsdDateStringToDate( (String) val);
            }
            else if( "".equals(val) || (val==ExpressionContext.DATE_NULL) )
            {
              val = null;
            }
            break;
          }
        }
      }
    }
    else
    {
      String err = "Function " + mName +
                     " doesn't have " + argIndex + "th argument.";

      throw new InvalidArgumentException( err );
    }

    return val;
  }


  /**
   * This function gets the type of the argument.
   *
   * @param argIndex The zero-based argument position. For an example,
   *        if you need to work on only the second argument
   *        pass 1 as this value.
   * @return The data type in the evaluation context.
   */
  protected ExpressionContext.DATA_TYPE getArgumentType(int argIndex)
    throws InvalidArgumentException
  {
    if (   null != mArgExprs
           && argIndex < mArgExprs.size() )
    {
      Expression expr = mArgExprs.get(argIndex);

      if ( null != expr )
      {
        return expr.getDataType();
      }
    }
    else
    {
      String err = "Function " + mName +
                     " doesn't have " + argIndex + "th type.";

      throw new InvalidArgumentException( err );
    }
    // Reached only when the list has an element at the index but that element is null.
    return null;
  }


  /**
   * Compares two values and return true if they are compatible.
   *
   * @param value1 The first argument
   * @param value2 The second argument
   * @return <code>true</code> if they are totally the same (not only equal)
   */
  protected boolean compatibleValues(Object value1, Object value2)
  {
    if (   value1 instanceof String )
    {
      // Assumes value2 is of the same kind; a different kind throws ClassCastException.
      return 0 == ( (String) value1 ).compareTo( (String) value2 );
    }

    else if (   value1 instanceof Number )
    {
      return ( (Number) value1 ).doubleValue()
              == ( (Number) value2 ).doubleValue();
    }
    else if(   value1 instanceof Date )
    {
      return ((Date)value1).getTime() == ((Date)value2).getTime();
    }
    else if(   value1 instanceof Boolean && value2 instanceof Boolean )
    {
      // Two booleans are compatible when they hold the same value.
      return ((Boolean)value1).booleanValue() == ((Boolean) value2).booleanValue();
    }
    else
    {
      return false;
    }
  }


  /**
   * Compares data types of two arguments to see if they are compatible.
   *
   * @param type1 Type of the first argument
   * @param type2 Type of the second argument.
   * @return true when both dateTypes are compatible
   */
  public static boolean compatibleTypes(ExpressionContext.DATA_TYPE type1,
                                        ExpressionContext.DATA_TYPE type2)
  {
    boolean compatible = false;

    if ( null != type1 && null != type2 )
    {
      // Every numeric type is compatible with every other numeric type. Other types must match
      // exactly, and a null type is never compatible.
      if (   (    ExpressionContext.NUMBER_TYPES.contains(type1)
               && ExpressionContext.NUMBER_TYPES.contains(type2) )
          || (    type1 == ExpressionContext.DATA_TYPE.TEXT
               && type2 == ExpressionContext.DATA_TYPE.TEXT    )
          || (    type1 == ExpressionContext.DATA_TYPE.DATE
               && type2 == ExpressionContext.DATA_TYPE.DATE    )
          || (    type1 == ExpressionContext.DATA_TYPE.BOOLEAN
               && type2 == ExpressionContext.DATA_TYPE.BOOLEAN )  )
      {
        compatible = true;
      }
    }

    return compatible;
  }

}

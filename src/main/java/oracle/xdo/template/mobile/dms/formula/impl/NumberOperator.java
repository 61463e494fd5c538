/*
 * Builds and evaluates numeric nodes of a formula tree. A terminal holds a number literal, a
 * variable reference or a bracketed parameter, and a non-terminal applies +, -, *, / or ^ to two
 * child expressions. A literal is parsed once in the constructor, while a bracketed parameter is
 * read from the evaluation context on every evaluate. evaluate works bottom-up, so children must
 * be attached before it runs. The integral flag comes from literal syntax, declared variable or
 * parameter types, or setIntegralType, and it is reported apart from the runtime value's class.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.mobile.dms.formula.EvaluationContext;
import oracle.xdo.template.mobile.dms.formula.Expression;
import oracle.xdo.template.mobile.dms.formula.ExpressionContext;
import oracle.xdo.template.mobile.dms.formula.FormulaException;
import oracle.xdo.template.mobile.dms.formula.Token;
import oracle.xdo.template.mobile.dms.formula.util.InvalidOperandException;

/**
 * Number operators
 */
public class NumberOperator extends NumberExpression
{
    /**
     * Read by isIntegral and never reset when mValue changes, so it can stay true while
     * getDataType reports DOUBLE.
     */
    boolean bIsIntegral = false;

    public NumberOperator(EvaluationContext ctx, String terminalValue, boolean isConstant)
    {
        super(ctx, Token.TYPE._N, terminalValue, isConstant);
        // Compute the value at the very first time.

        mValue = convertValue(mTerminalValue);

    }

    public NumberOperator(EvaluationContext ctx, Token.TYPE type)
    {
        super(ctx, type);
    }

    private Object convertValue(String value)
    {

        Object retVal = null;

        if(bIsConstant)
        {
            // constant value, compute at first time
            if(!value.contains(".") && !value.contains("E") && !value.contains("e"))
            {
                retVal = Long.valueOf(value);
                bIsIntegral = true;
            }
            else
            {
                retVal = Double.valueOf(value);
            }
        }
        else if(isTerminal())
        {
            // The text is looked up as a variable, then with its first and last characters dropped
            // ("[qty]" gives "qty") as a parameter; INTEGER or LONG from either marks the node
            // integral.
            ExpressionContext.DATA_TYPE dt = mEvalContext.getVariableDataType(value);
            if(dt != null && (dt == ExpressionContext.DATA_TYPE.INTEGER || dt == ExpressionContext.DATA_TYPE.LONG))
                bIsIntegral = true;


            dt = mEvalContext.getParameterDataType(value.substring(1, value.length() - 1));
            if(dt != null && (dt == ExpressionContext.DATA_TYPE.INTEGER || dt == ExpressionContext.DATA_TYPE.LONG))
                bIsIntegral = true;

        }

        return retVal;
    }

    /**
     * A null or empty list leaves earlier values in place; constants go through convertValue,
     * which can also set the integral flag.
     */
    public void setMultiValues(List<String> values)
    {
        if(values != null && values.size() > 0)
        {
            mValues = new ArrayList<Object>();
            for(String s : values)
            {
                mValues.add(bIsConstant ? convertValue(s) : parseNumber(s));
            }
        }
    }

    private Object parseNumber(String value)
    {
        if(!value.contains(".") && !value.contains("E") && !value.contains("e"))
            return Long.valueOf(value);
        return Double.valueOf(value);
    }

    @Override
    public boolean isMultivalued()
    {
        return (mValues != null && mValues.size() > 0);
    }



    @Override
    public void evaluate() throws FormulaException
    {



        if (!bIsTerminal)
        {
            // If the child count differs from the arity, mValue is left unchanged; otherwise the
            // left child is evaluated before the right.
            if(mExprs.size() == arity())
            {
                Expression lhs = mExprs.get(0);
                Expression rhs = mExprs.get(1);
                if(lhs == null || rhs == null)
                {
                    if(lhs == null && rhs != null)
                    {
                        throw new InvalidOperandException("Left operand is null for operator " + mTokenType.name());
                    }

                    else if(lhs != null && rhs == null)
                    {
                        throw new InvalidOperandException("Right operand is null for operator " + mTokenType.name());
                    }
                    else
                    {
                        throw new InvalidOperandException("Both operands are null for operator " + mTokenType.name());
                    }
                }
                lhs.evaluate();
                rhs.evaluate();

                mValue = compute(lhs.getValue(), rhs.getValue());
            }
        }

        // A non-constant number terminal written as "[name]" takes the value of parameter "name"
        // each time; other non-constant terminals keep whatever value was set on them.
        if(isTerminal() && !isConstant() && getTokenType() == Token.TYPE._N)
        {
            // Check for variable binding
            String bindVarName = getTerminalValue();
            if(bindVarName.startsWith("[") && bindVarName.endsWith("]"))
            {
                // Remove the right and left square braces
                bindVarName = bindVarName.substring(1, bindVarName.length() - 1);
                mValue =  mEvalContext.getParameterValue(bindVarName);
            }
        }


    }


    /**
     * Returns null when either operand is null or prints as empty text, or for any other token
     * type; a non-empty operand that is not a Number makes the cast throw ClassCastException.
     */
    private Number compute(Object v1, Object v2)
    {
        Number result = null;
        Number n1 = v1 != null && !v1.toString().isEmpty() ? (Number) v1 : null;
        Number n2 = v2 != null && !v2.toString().isEmpty() ? (Number) v2 : null;

        if(n1 != null && n2 != null)
        {
            switch (mTokenType)
            {
                // All arithmetic is done in double and boxed as Double, so Long 7 DIV Long 2
                // yields 3.5, and dividing by zero gives Infinity or NaN rather than an exception.
                case PLUS:
                   result = n1.doubleValue() + n2.doubleValue();
                break;
                case MINUS:
                    result = n1.doubleValue() - n2.doubleValue();
                    break;
                case MULT:
                    result =  n1.doubleValue() * n2.doubleValue();
                    break;
                case DIV:
                    result = n1.doubleValue() / n2.doubleValue();
                    break;
                case EXPONENT:
                    result = Math.pow(n1.doubleValue(), n2.doubleValue());
                    break;
                default:
            }
        }

        return result;
    }

    public void setIntegralType()
    {
        bIsIntegral = true;
    }

    @Override
    public boolean isIntegral()
    {
        return bIsIntegral;
    }



    @Override
    public ExpressionContext.DATA_TYPE getDataType()
    {
        ExpressionContext.DATA_TYPE dt = ExpressionContext.DATA_TYPE.NUMBER;
        // A missing value, or one that is not Double, Integer or Long, reports NUMBER.
        if(mValue != null)
        {
            if(mValue instanceof Double)
                dt = ExpressionContext.DATA_TYPE.DOUBLE;
            else if(mValue instanceof Integer)
                dt = ExpressionContext.DATA_TYPE.INTEGER;
            else if(mValue instanceof Long)
                dt = ExpressionContext.DATA_TYPE.LONG;
        }
        return dt;
    }

    @Override
    public void setValue(Object val)
    {
        mValue = val;
    }


    @Override
    public boolean isFunctionExpression()
    {
        return false;
    }

    @Override
    public boolean isOperator()
    {
        return true;
    }
}

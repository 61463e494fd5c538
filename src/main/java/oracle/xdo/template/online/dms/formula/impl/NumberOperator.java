/*
 * Terminal literals and fields get their value and integral flag when built. Operator nodes get
 * their value in evaluate() from the children's values, computed in double arithmetic. getDataType
 * follows the Java type of the current value, so an operator reads as NUMBER before evaluation and
 * DOUBLE after it.
 */
package oracle.xdo.template.online.dms.formula.impl;

import java.util.ArrayList;
import java.util.List;

import oracle.xdo.template.online.dms.formula.EvaluationContext;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionContext;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.Token;
import oracle.xdo.template.online.dms.formula.util.InvalidOperandException;

/**
 * A numeric literal, field or arithmetic operator. A literal with ".", "E" or "e" becomes a
 * Double, otherwise an Integer, or a Long beyond the int range: "2.5" gives 2.5, and "3" gives 3
 * and is integral.
 */
public class NumberOperator extends NumberExpression {
    boolean bIsIntegral = false;

    public NumberOperator(EvaluationContext ctx, String terminalValue, boolean isConstant) {
        super(ctx, Token.TYPE._N, terminalValue, isConstant);
      mValue = convertValue(mTerminalValue);
    }

    public NumberOperator(EvaluationContext ctx, Token.TYPE type) {
        super(ctx, type);
    }

    /**
     * For a field, this only decides the integral flag from the variable's INTEGER or LONG type
     * and returns null. The field's value stays null until setValue supplies it.
     */
    private Object convertValue(String value) {
      //  Determine if the value is integral or not
      Object retVal = null;
      if (bIsConstant) {
        if (value.contains(".") || value.contains("E") || value.contains("e"))
          retVal = Double.valueOf(value);
        else {
          try {
            retVal = Integer.valueOf(value);
          } catch (NumberFormatException e) {
            retVal = Long.valueOf(value);
          }
          bIsIntegral = true;
        }
      } else if (isTerminal()) {
        ExpressionContext.DATA_TYPE dt = mEvalContext.getVariableDataType(value);
            if (dt == ExpressionContext.DATA_TYPE.INTEGER || dt == ExpressionContext.DATA_TYPE.LONG)
          bIsIntegral = true;
      }
      return retVal;
    }

    /**
     * Constant values are converted like the main literal and may set the integral flag; other
     * values go through parseNumber. A null or empty list leaves the value list unset, so
     * isMultivalued stays false.
     */
    public void setMultiValues(List<String> values) {
        if (values != null && values.size() > 0) {
            mValues = new ArrayList<>();
            for (String s : values)
              mValues.add(bIsConstant ? convertValue(s) : parseNumber(s));
        }
    }

    /**
     * Unlike convertValue, this has no Long fallback: a whole number outside the int range throws
     * NumberFormatException.
     */
    private Object parseNumber(String value) {
        if (value.contains(".") || value.contains("E") || value.contains("e"))
          return Double.valueOf(value);
        return Integer.valueOf(value);
    }

    @Override
    public boolean isMultivalued() {
        return mValues != null && mValues.size() > 0;
    }

    @Override
    public void evaluate() throws FormulaException {
        // Only an operator node whose child count equals arity() computes a value; terminals keep
        // their stored value. Both children are evaluated before their values are combined.
        if (!bIsTerminal && mExprs.size() == arity()) {
            Expression lhs = mExprs.get(0);
            Expression rhs = mExprs.get(1);
            if (lhs == null || rhs == null) {
                if (lhs == null && rhs != null)
                    throw new InvalidOperandException("Left operand is null for operator " +
                                                      mTokenType.name());
                else if (lhs != null && rhs == null)
                    throw new InvalidOperandException("Right operand is null for operator " +
                                                      mTokenType.name());
                else
                    throw new InvalidOperandException("Both operands are null for operator " +
                                                      mTokenType.name());
            }
            lhs.evaluate();
            rhs.evaluate();
            mValue = compute(lhs.getValue(), rhs.getValue());
        }
    }

    /**
     * A null operand, or one whose string form is empty, makes the result null; so does any token
     * type outside the five cases. All work is done in doubles, so 3 + 4 yields Double 7.0.
     * Division by zero gives Infinity or NaN, not an exception.
     */
    private Number compute(Object v1, Object v2) {
        Number result = null;
        Number n1 = (v1 == null || (v1.toString().isEmpty()))? null : (Number)v1; //allow for blank strings
        Number n2 = (v2 == null || (v2.toString().isEmpty()))? null : (Number)v2;

        if (n1 != null && n2 != null) {
            switch (mTokenType) {
            case PLUS:
                result = n1.doubleValue() + n2.doubleValue();
                break;
            case MINUS:
                result = n1.doubleValue() - n2.doubleValue();
                break;
            case MULT:
                result = n1.doubleValue() * n2.doubleValue();
                break;
            case DIV:
                result = n1.doubleValue() / n2.doubleValue();
                break;
            case EXPONENT:
                result = Math.pow(n1.doubleValue(), n2.doubleValue());
                break;
            }
        }
        return result;
    }

    public void setIntegralType() {
        bIsIntegral = true;
    }

    @Override
    public boolean isIntegral() {
        return bIsIntegral;
    }

    /**
     * Until a value exists, as with an unevaluated operator or a field, the type is NUMBER. Once a
     * value is set, the type is DOUBLE, INTEGER or LONG according to its class.
     */
    @Override
    public ExpressionContext.DATA_TYPE getDataType() {
        ExpressionContext.DATA_TYPE dt = ExpressionContext.DATA_TYPE.NUMBER;
        if (mValue != null) {
            if (mValue instanceof Double)
                dt = ExpressionContext.DATA_TYPE.DOUBLE;
            else if(mValue instanceof Integer)
                dt = ExpressionContext.DATA_TYPE.INTEGER;
            else if(mValue instanceof Long)
                dt = ExpressionContext.DATA_TYPE.LONG;
        }
        return dt;
    }

    @Override
    public void setValue(Object val) {
        mValue = val;
    }

    @Override
    public boolean isFunctionExpression() {
        return false;
    }
}

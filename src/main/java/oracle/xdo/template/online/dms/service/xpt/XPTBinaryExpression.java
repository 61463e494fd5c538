/*
 * Binary arithmetic node for PLUS, MULT, MINUS and DIV over two value expressions. The constructor
 * gathers sub-aggregations from both operands and creates one result holder of the result type.
 * Two evaluate paths, one over binding values and one over field views at a row index, each
 * evaluate both operands. Each then writes the outcome into that shared holder, which is returned
 * and overwritten on every call.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.IDataFieldView;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;

public class XPTBinaryExpression extends XPTExpression {
    /**
     * The first operand is the inherited mExpressionArgument; this field holds the right-hand one.
     */
    IValueExpression mSecondExpressionArgument = null; //note mExpressionArgument is the first argument for this binary operator

    public XPTBinaryExpression(IData.FUNC_TYPE funcType, IData.TYPE argType, IData.TYPE resType,
                               IValueExpression arg, IValueExpression secondArg, String formulaName) {
        super(funcType, argType, resType, formulaName);
        mExpressionArgument = arg;
        mSecondExpressionArgument = secondArg;

        // An operand that is itself a unary aggregation is recorded directly. Otherwise its own
        // collected sub-aggregations are merged in, so nested expressions flatten into one
        // collection.
        if (mExpressionArgument.isUnaryAggregation()) {
            mSubAggregations.add(mExpressionArgument);
        } else {
            Set<IValueExpression> sub = mExpressionArgument.getSubAggregations();
            for (IValueExpression ex : sub) {
                mSubAggregations.add(ex);
            }
        }
        if (mSecondExpressionArgument.isUnaryAggregation()) {
            mSubAggregations.add(mSecondExpressionArgument);
        } else {
            Set<IValueExpression> sub = mSecondExpressionArgument.getSubAggregations();
            for (IValueExpression ex : sub) {
                mSubAggregations.add(ex);
            }
        }

        // One holder serves every evaluation, so a caller must read its value before evaluating
        // again.
        mResultExpression = new XPTValueHolder(mResultType);
    }

    /**
     * Either operand NaN, either value null, or a zero divisor gives NaN. Otherwise the result is
     * a double; for example, 6 DIV 3 gives 2.0 and 6 DIV 0 gives NaN. A function type outside the
     * four cases leaves the value null.
     */
    @Override
    public IValueExpression evaluate(Map<String, Object> bindingValues) {
        IValueExpression lhsValue = mExpressionArgument.evaluate(bindingValues);
        IValueExpression rhsValue = mSecondExpressionArgument.evaluate(bindingValues);
        Object value = null;
        if (lhsValue.isNaN() || rhsValue.isNaN()) {
            value = Double.NaN;
        } else {
            Number lhsVal = (Number)lhsValue.getValue();
            Number rhsVal = (Number)rhsValue.getValue();
            switch (mFuncType) {
            case PLUS:
                {
                    if ((lhsVal == null) || (rhsVal == null)) {
                        value = Double.NaN;
                    } else {
                        value =
                                lhsVal.doubleValue() + rhsVal.doubleValue();
                    }
                    break;
                }
            case MULT:
                {
                    if ((lhsVal == null) || (rhsVal == null)) {
                        value = Double.NaN;
                    } else {
                        value = lhsVal.doubleValue() * rhsVal.doubleValue();
                    }
                    break;
                }
            case MINUS:
                {
                    if ((lhsVal == null) || (rhsVal == null)) {
                        value = Double.NaN;
                    } else {
                        value = lhsVal.doubleValue() - rhsVal.doubleValue();
                    }
                    break;
                }
            case DIV:
                {
                    //division by zero gives NaN
                    if ((lhsVal == null) || (rhsVal == null)) {
                        value = Double.NaN;
                    } else {
                        double val = rhsVal.doubleValue();
                        double numerator = lhsVal.doubleValue();
                        if (val != 0d) {
                            value = numerator / val;
                        } else {
                            value = Double.NaN;
                        }
                    }
                    break;
                }
            default:
                break;
            }
        }
        mResultExpression.setValue(value);
        return mResultExpression;
    }

    @Override
    public boolean isUnaryFunctor() {
        return false;
    }

    /**
     * Evaluates without null tracking, so NaN operands are treated as zero.
     */
    @Override
    public IValueExpression evaluate(java.util.Map<String, IDataFieldView> fieldViews, int index) {
        return evaluate(fieldViews, index, false);
    }
    
    /**
     * With considerNull set, a NaN or null-operand mark on either side flags this expression and
     * returns it instead of the result holder. Without it, NaN operands count as zero; for
     * example, NaN PLUS 5 gives 5.0.
     */
    @Override
    public IValueExpression evaluate(Map<String, IDataFieldView> fieldViews, int index, boolean considerNull) {
        IValueExpression lhsValue = mExpressionArgument.evaluate(fieldViews,index,considerNull);
        IValueExpression rhsValue = mSecondExpressionArgument.evaluate(fieldViews,index,considerNull);
        if (considerNull && (lhsValue.isNaN() || rhsValue.isNaN() || lhsValue.hasNullOperand() || rhsValue.hasNullOperand())) {
            this.setNullOperand();
            return this;
        }
    Object value = null;
    Object lhsVal = lhsValue.isNaN() ? 0d : lhsValue.getValue();
    Object rhsVal = rhsValue.isNaN() ? 0d : rhsValue.getValue();
    // A value that is null or not a Number on either side gives NaN below, whatever the operator.
    if ((lhsVal instanceof Number) && (rhsVal instanceof Number)) {

      switch (mFuncType) {

      case PLUS:
      {
    value = ((Number)lhsVal).doubleValue() + ((Number)rhsVal).doubleValue();
          break;
      }
      case MULT:
      {
          value =  ((Number)lhsVal).doubleValue() * ((Number)rhsVal).doubleValue();
          break;
      }
      case MINUS:
      {
    value = ((Number)lhsVal).doubleValue() - ((Number)rhsVal).doubleValue();
    break;
      }
      case DIV:
      {
    //division by zero gives NaN
    double lhsDouble = ((Number)lhsVal).doubleValue();
    // rhsVal is already 0d when the right side is NaN, so this check repeats the substitution made
    // above.
    double rhsDouble = rhsValue.isNaN() ? 0d : ((Number)rhsVal).doubleValue(); //Treat null / missing fields as zero.
    if (rhsDouble != 0d) {
        value = lhsDouble / rhsDouble;
    }
    else {
        value = Double.NaN;
    }
          break;
      }
      default:
          break;
      }
    } else {
    //either lhsVal or rhsVal is null or not a number
    value = Double.NaN;
    }
        mResultExpression.setValue(value);
        return mResultExpression;
    }
}

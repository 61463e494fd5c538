/*
 * Combines two value expressions with plus, minus, multiply or divide, producing a double. The
 * constructor gathers the sub-aggregations of both operands, so a compound formula exposes every
 * aggregate inside it. One evaluate works from a map of binding values; the other works from field
 * views at a row index. The two treat NaN operands differently. Each evaluation stores its result
 * in the one holder built in the constructor and returns it, so the next call overwrites a
 * returned value.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.Map;
import java.util.Set;

import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;

public class XPTBinaryExpression extends XPTExpression {
    IValueExpression mSecondExpressionArgument = null;
    
    public XPTBinaryExpression (IData.FUNC_TYPE funcType, IData.TYPE argType, IData.TYPE resType, 
                                IValueExpression arg, IValueExpression secondArg, String formulaName)
    {
        super (funcType, argType, resType, formulaName);
        mExpressionArgument = arg;
        mSecondExpressionArgument = secondArg;
        // An operand that is itself a unary aggregation is recorded directly. A compound operand
        // contributes its own sub-aggregations instead. For (sum(a) + sum(b)) - sum(c), the left
        // side adds sum(a) and sum(b), and the right side adds sum(c).
        if (mExpressionArgument.isUnaryAggregation ())   // for xxx + sum (yyy) + ...
        {
            mSubAggregations.add (mExpressionArgument);
        }
        else  // compound aggregation
        {
            Set<IValueExpression> sub = mExpressionArgument.getSubAggregations ();
            for (IValueExpression ex : sub)
                mSubAggregations.add (ex);
        }

        if (mSecondExpressionArgument.isUnaryAggregation ())
        {
            mSubAggregations.add (mSecondExpressionArgument);
        }   // compound aggregation
        else
        {
            Set<IValueExpression> sub = mSecondExpressionArgument.getSubAggregations ();
            for (IValueExpression ex : sub)
                mSubAggregations.add (ex);
        }
        // Built once and reused by every evaluation.
        mResultExpression = new XPTValueHolder (mResultType);
    }

    @Override
    public IValueExpression evaluate (Map<String, Object> bindingValues)
    {
        IValueExpression lhsValue  = mExpressionArgument.evaluate (bindingValues);
        IValueExpression rhsValue  = mSecondExpressionArgument.evaluate (bindingValues);
        Object value = null;
        // A NaN on either side makes the result NaN, with no arithmetic attempted.
        if (! lhsValue.isNaN() && ! rhsValue.isNaN())
        {
            // Non-NaN values are expected to be Numbers here. A null number also yields NaN in
            // each case below.
            Number lhsVal = (Number) lhsValue.getValue ();
            Number rhsVal = (Number) rhsValue.getValue ();
            switch (mFuncType)
            {
                case PLUS:
                    if (lhsVal == null || rhsVal == null)
                        value = Double.NaN;
                    else
                        value = lhsVal.doubleValue () + rhsVal.doubleValue ();
                    break;
                case MULT:
                    if (lhsVal == null || rhsVal == null)
                        value = Double.NaN;
                    else
                        value = lhsVal.doubleValue () * rhsVal.doubleValue ();
                    break;
                case MINUS:
                    if (lhsVal == null || rhsVal == null)
                        value = Double.NaN;
                    else
                        value = lhsVal.doubleValue () - rhsVal.doubleValue ();
                    break;
                case DIV:
                {
                    if (lhsVal == null || rhsVal == null)
                        value = Double.NaN;
                    else
                    {
                        double val = rhsVal.doubleValue ();
                        double numerator = lhsVal.doubleValue ();
                        // A zero divisor gives NaN rather than infinity. For example, 6 / 3 gives
                        // 2.0 and 6 / 0 gives NaN.
                        if (val == 0)
                            value = Double.NaN;
                        else
                            value = numerator / val;
                    }
                    break;
                }
            }
        }
        else
            value = Double.NaN;
        mResultExpression.setValue (value);
        return (mResultExpression);
    }

    @Override
    public boolean isUnaryFunctor ()
    {
        return false;
    }

    @Override
    public IValueExpression evaluate (Map<String, IDataFieldView>fieldViews, int index)
    {
        // Defaults to not tracking null operands.
        return evaluate (fieldViews, index, false);
    }

    @Override
    public IValueExpression evaluate (Map<String, IDataFieldView>fieldViews, int index, boolean considerNull)
    {
        IValueExpression lhsValue  = mExpressionArgument.evaluate (fieldViews, index, considerNull);
        IValueExpression rhsValue  = mSecondExpressionArgument.evaluate (fieldViews, index, considerNull);
        // When tracking nulls, a NaN or null operand on either side flags this expression and
        // returns it instead of the result holder. A parent binary expression sees that flag
        // through hasNullOperand and flags itself in turn.
        if (considerNull && (
            lhsValue.isNaN() || rhsValue.isNaN() || 
            lhsValue.hasNullOperand() || rhsValue.hasNullOperand()))
        {
            setNullOperand ();
            return (this);
        }

        Object value = null;
        // Without null tracking, a NaN operand counts as zero. NaN + 5 gives 5.0 here, while the
        // binding-value evaluate gives NaN.
        Object lhsVal = lhsValue.isNaN() ? Double.valueOf (0) : lhsValue.getValue ();
        Object rhsVal = rhsValue.isNaN () ? Double.valueOf (0) : rhsValue.getValue ();
        // Operands that are not numbers, such as strings, give NaN.
        if (lhsVal instanceof Number && rhsVal instanceof Number)
        {
            switch (mFuncType)
            {
                case PLUS:
                    value = ((Number)lhsVal).doubleValue () + ((Number)rhsVal).doubleValue ();
                    break;
                case MULT:
                    value = ((Number)lhsVal).doubleValue () * ((Number)rhsVal).doubleValue ();
                    break;
                case MINUS:
                    value = ((Number)lhsVal).doubleValue () - ((Number)rhsVal).doubleValue ();
                    break;
                case DIV:
                {
                    double lhsVal0 = ((Number)lhsVal).doubleValue ();
                    double rhsVal0 = (rhsValue.isNaN() ? 0 : ((Number)rhsVal).doubleValue ());
                    // A zero divisor, including a NaN operand taken as zero, gives NaN. So 10 /
                    // NaN gives NaN, while NaN / 4 gives 0.0.
                    if (rhsVal0 == 0)
                        value = Double.NaN;
                    else
                        value = lhsVal0 /rhsVal0;
                    break;
                }
            }
        }
        else
            value = Double.NaN;
        mResultExpression.setValue (value);
        return (mResultExpression);
    }
}

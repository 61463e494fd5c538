/*
 * Evaluates a one-argument expression node into one reusable value holder typed by the result
 * type. The node is either an aggregate (sum, count, distinct count, max, min or average) or a
 * plain field or numeric literal. The map-based evaluate looks up precomputed values by key, while
 * the row-based evaluate reads one row of a field view. Both overwrite and return the same holder,
 * so a caller must read the result before the next call.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.Map;

import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.IDataFieldView;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;

public class XPTUnaryExpression extends XPTExpression
{
    public XPTUnaryExpression(IData.FUNC_TYPE funcType,
                              IData.TYPE argumentType,
                              IData.TYPE resultType,
                              String formulaName,
                              String argument) {
        super(funcType, argumentType, resultType, formulaName);
        mResultExpression = new XPTValueHolder(mResultType);
        mArgument = argument;
    }

    /**
     * Aggregates read the key FUNC_argument, the same string getUnaryAggregationID builds, so SUM
     * over AMT reads "SUM_AMT". FIELD reads the argument itself. A missing key stores null, which
     * setValue flags as NaN. Other function types keep the holder's previous value.
     */
    public IValueExpression evaluate(Map<String, Object> bindingValues) {
        switch (mFuncType) {
        case SUM:
        case COUNT:
        case COUNT_DISTINCT:
        case MAX:
        case MIN:
        case AVG:
            String funcKey = mFuncType.name() + "_" + mArgument;
            Object val = bindingValues.get(funcKey);
            mResultExpression.setValue(val);
            break;
        case FIELD:
            mResultExpression.setValue(bindingValues.get(mArgument));
            break;
        default:
            break;
        }

        return mResultExpression;
    }

    public boolean isUnaryFunctor() {
        return true;
    }

    public boolean isUnaryAggregation() {
        switch (mFuncType) {
        case SUM:    
        case COUNT:
        case COUNT_DISTINCT:
        case MAX:
        case MIN:
        case AVG:
            return true;
        default:
            return false;
        }
    }

    public String getUnaryAggregationID() {
        return mFuncType.name() + "_" + mArgument;
    }

    /**
     * Only FIELD is handled. An argument starting with '/' is a field path read at index, and an
     * empty row gives NaN. A string such as "12.5" becomes 12.5 unless the result type is STRING.
     * Any other argument is parsed as a number, so "3" yields 3.0.
     */
    public IValueExpression evaluate(Map<String, IDataFieldView> fieldViews,
                                     int index) {
        
        switch (mFuncType) {
        case FIELD:
            
            if (mArgument.startsWith("/")) {
                IDataFieldView idf = fieldViews.get(mArgument);
                
                if (idf.isEmptyOrNull(index)) {
                    mResultExpression.setValue(Double.NaN);
                    break;
                }
                Object objVal = idf.getValue(index);

                if (mResultType != IData.TYPE.STRING &&
                    objVal instanceof String) {
                    objVal = Double.parseDouble((String)objVal);   
                }
                
                mResultExpression.setValue(objVal);
            } else {
                mResultExpression.setValue(Double.valueOf(mArgument));
            }
            
            break;
        default:
            break;
        }

        return mResultExpression;
    }

    /**
     * Makes the aggregation key position-based, so COUNT gives "COUNT_position".
     */
    public void setPositionalAggregation() {
        mArgument = "position";
    }

}

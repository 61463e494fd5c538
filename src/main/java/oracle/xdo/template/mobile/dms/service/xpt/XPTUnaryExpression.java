/*
 * Computes a one-argument formula node into one reusable holder, created in the constructor, which
 * every evaluate call overwrites and returns. Against a map of precomputed bindings, aggregates
 * read the key made of the function name, an underscore and the argument, and a field reads its
 * argument as the key. Against per-column field views and a row index, only FIELD nodes are
 * computed.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.Map;

import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;

public class XPTUnaryExpression extends XPTExpression
{
  public XPTUnaryExpression(IData.FUNC_TYPE funcType, IData.TYPE argument1Type, IData.TYPE resultType, String formulaName,
    String argument)
  {
    super(funcType, argument1Type, resultType, formulaName);
    
    mResultExpression = new XPTValueHolder(mResultType);

    mArgument = argument;
  }

  /**
   * A missing key puts null in the holder, which then reports NaN. Function types outside these
   * cases leave the holder's previous value in place.
   */
  public IValueExpression evaluate(Map<String, Object> bindingValues)
  {
    switch (mFuncType)
    {
      case SUM       :
      case COUNT     :
      case COUNT_DISTINCT :
      case MAX       :
      case MIN       :
      case AVG       :
        String funcKey = mFuncType.name() + "_" + mArgument;          // SUM_/transaction/totalPrice
        Object val = bindingValues.get(funcKey);
        mResultExpression.setValue(val);
        break;
      case FIELD     :
        String fieldPath = mArgument;
        mResultExpression.setValue(bindingValues.get(fieldPath));
        break;
    }

    return mResultExpression;
  }

  public boolean isUnaryFunctor()
  {
    return true;
  }

  public boolean isUnaryAggregation()
  {
    switch (mFuncType)
    {
      case SUM       :
      case COUNT     :
      case COUNT_DISTINCT :
      case MAX       :
      case MIN       :
      case AVG       : return true;
      default        : return false;
    }
  }

  /**
   * Must match the key built in evaluate(bindingValues), so that an aggregate stored under this ID
   * is found there.
   */
  public String getUnaryAggregationID()
  {
    return mFuncType.name() + "_" + mArgument;
  }
  
  /**
   * An argument starting with / is a field path, and anything else is a numeric literal: for
   * example "2.5" gives 2.5, while non-numeric text throws NumberFormatException. Empty or null
   * cells become NaN, and non-FIELD types leave the holder unchanged.
   */
  public IValueExpression evaluate(Map<String, IDataFieldView> fieldViews, int index)
  {
    switch (mFuncType)
    {
      case FIELD     :
        if (mArgument.startsWith("/"))
        {
          IDataFieldView idf = fieldViews.get(mArgument);
          if (idf.isEmptyOrNull(index))
          {
            mResultExpression.setValue(Double.NaN);
          }
          else
          {
            Object objVal = idf.getValue(index);
            // Numeric results need a Double, so text cells are parsed: "12" becomes 12.0.
            if (mResultType != IData.TYPE.STRING && objVal instanceof String)
            {
              objVal = Double.parseDouble((String) objVal);
            }
            
            mResultExpression.setValue(objVal);
          }
        }
        else
        {
          mResultExpression.setValue(Double.valueOf(mArgument));
        }
        break;
    }

    return mResultExpression;
  }
  
  /**
   * After this call the aggregation ID becomes, for example, COUNT_position instead of a field
   * path.
   */
  public void setPositionalAggregation()
  {
    mArgument = "position";
  }
}

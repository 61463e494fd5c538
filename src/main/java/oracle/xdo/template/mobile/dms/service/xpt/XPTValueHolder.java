/*
 * A value node whose two evaluate methods ignore their inputs and return the node itself, so the
 * result is whatever setValue last stored or the constructor parsed. XPTUnaryExpression uses one
 * as its reusable result.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import java.util.Map;

import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.internal.IDataFieldView;
import oracle.xdo.template.mobile.dms.common.internal.IValueExpression;

public class XPTValueHolder extends XPTValueExpression
{
  public XPTValueHolder(IData.TYPE argument1Type, IData.TYPE resultType, String constant)
  {
    super(argument1Type, resultType, constant);
  }

  public XPTValueHolder(IData.TYPE resultType)
  {
    super(resultType, resultType, null);
  }

  @Override
  public IValueExpression evaluate(Map<String, Object> bindingValues)
  {
    return this;
  }
  
  @Override
  public IValueExpression evaluate(Map<String, IDataFieldView> fieldViews, int index)
  {
    return this;
  }
}

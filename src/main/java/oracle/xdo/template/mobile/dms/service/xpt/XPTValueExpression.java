/*
 * Base for constant and holder nodes: it stores one value and reports NaN when that value is null
 * or a NaN double. The three-argument constructor parses the constant text according to the result
 * type, and setValue replaces the value and recomputes the NaN flag.
 */
package oracle.xdo.template.mobile.dms.service.xpt;

import oracle.xdo.template.mobile.dms.common.IData;

public abstract class XPTValueExpression extends XPTExpression
{
  public XPTValueExpression(IData.TYPE argument1Type, IData.TYPE resultType, String constant)
  {
    super(IData.FUNC_TYPE.IDENTITY, argument1Type, resultType, constant);
    // A null constant leaves the value null. Non-numeric text for DOUBLE or INTEGER throws
    // NumberFormatException, and any other type keeps the string.
    if (constant != null)
    {
      if (resultType == IData.TYPE.DOUBLE)
        mValue = Double.parseDouble(constant);
      else if (resultType == IData.TYPE.INTEGER)
        mValue = Integer.parseInt(constant);
      else
        mValue = constant;
    }
  }

  public XPTValueExpression(IData.TYPE resultType)
  {
    super(IData.FUNC_TYPE.IDENTITY, resultType, resultType);
  }
  
  @Override
  public boolean isExpressionValue()
  {
    return true;
  }

  @Override
  public boolean isNaN()
  {
    return bIsNaN;
  }

  @Override
  public void setValue(Object value)
  {
    if (value == null || (value instanceof Double && ((Double) value).isNaN()))
    {
      bIsNaN = true;
    }
    else
    {
      bIsNaN = false;
    }
    mValue = value;
  }

  @Override
  public Object getValue()
  {
    return mValue;
  }

  public String toString()
  {
    return mValue.toString();
  }

  private Object mValue = null;
}

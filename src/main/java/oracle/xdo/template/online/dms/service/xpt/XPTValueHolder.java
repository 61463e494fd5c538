/*
 * Leaf value node whose evaluate methods ignore their inputs and return the holder itself, so its
 * value changes only through setValue.
 */
package oracle.xdo.template.online.dms.service.xpt;

import java.util.Map;

import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.common.internal.IDataFieldView;
import oracle.xdo.template.online.dms.common.internal.IValueExpression;

public class XPTValueHolder  extends XPTValueExpression
{
    public XPTValueHolder(IData.TYPE      argType,
                          IData.TYPE      resultType,
                          String          constant ) {
        super(argType, resultType, constant);
    }

    /**
     * Starts with no value: the constant passed up is null, so nothing is parsed.
     */
    public XPTValueHolder(IData.TYPE resultType) {
        super(resultType, resultType, null);
    }

    public IValueExpression evaluate(Map<String, Object> bindingValues) {
        return this;
    }
    
    public IValueExpression evaluate(Map<String, IDataFieldView> fieldViews,
                                     int           index) {
        return this;
    }

}

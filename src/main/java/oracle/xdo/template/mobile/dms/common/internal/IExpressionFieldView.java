/*
 * A field view computed by an expression, which also reports its result type, its functor type and
 * whether it is positional.
 */
package oracle.xdo.template.mobile.dms.common.internal;

import oracle.xdo.template.mobile.dms.common.IData;

public interface IExpressionFieldView extends IFieldView
{
    // Spec. interface
    IData.TYPE getResultType();
    IData.FUNC_TYPE getFunctorType();
    boolean isPositional();
}

/*
 * Common field-view contract shared by data and expression views, combining DataField sorting with
 * listing the distinct values for a set of view indices.
 */
package oracle.xdo.template.mobile.dms.common.internal;

import java.util.List;

import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.formula.DataField;

public interface IFieldView extends DataField, IData
{
    // Sort interface
    @Override
    void setDescendingOrder();
    @Override
    int getSortDirection();
    
    @Override
    boolean isExpression();

    // LOV interface
    List<DataTuple> getListOfValues( List<Integer> viewIndices, SORT_ORDER sortOrder);

    TYPE getDataType();
}

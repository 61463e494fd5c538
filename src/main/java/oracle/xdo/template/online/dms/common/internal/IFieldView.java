/*
 * Field that can be read across view indices; it sets descending order, reports sort direction and
 * data type, and lists sorted value tuples.
 */
package oracle.xdo.template.online.dms.common.internal;

import java.util.List;

import oracle.xdo.template.online.dms.common.IData;
import oracle.xdo.template.online.dms.formula.DataField;

public interface IFieldView extends DataField, IData {
    
    public void setDescendingOrder();
    public int getSortDirection();
    public boolean isExpression();
    
    public List<DataTuple> getListOfValues(List<Integer> viewIndices, SORT_ORDER sortOrder);
    
    public TYPE getDataType();

}

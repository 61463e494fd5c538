/*
 * Data-backed view of a field: its distinct values, null count, name, type and literal value. It
 * also groups view row indices by value, as DataTuple-keyed or Object-keyed maps, and tests
 * whether a row's value contains, starts with or ends with given characters. Each filter test
 * takes the value both with and without delimiters.
 */
package oracle.xdo.template.mobile.dms.common.internal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.mobile.dms.common.IData;
import oracle.xdo.template.mobile.dms.common.XDODmsException;

public interface IDataFieldView extends IFieldView
{
    // LOV interface
    Set<String> getListOfValues();

    // Statistical interface
    int getNumberOfNulls();

    // Sort interface
    @Override
    List<DataTuple> getListOfValues( List<Integer> viewIndices, IData.SORT_ORDER sortOrder);

    /**
     * Keys are the distinct value tuples in sortOrder; each maps to the view indices holding that
     * value.
     */
    Map<DataTuple, List<Integer>> getOrderedViewIndicesMap( List<Integer> viewIndices, IData.SORT_ORDER sortOrder) throws XDODmsException;
    Map<Object, List<Integer>> getLOVsSubIndicesMap( List<Integer> viewIndices) throws XDODmsException;

    // Spec. interface
    String getFieldName();
    IData.TYPE getType();
    boolean isLiteral();
    String getLiteral();

    // Filter request interface
    boolean contains( int viewIndex, char[] value, char[] valueNoDelimiter);
    boolean startsWith( int viewIndex, char[] value, char[] valueNoDelimiter);
    boolean endsWith( int viewIndex, char[] value, char[] valueNoDelimiter);
}

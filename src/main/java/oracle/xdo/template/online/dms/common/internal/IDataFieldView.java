/*
 * Column of data that is read by view index: its distinct values, null count, sorted value tuples
 * for chosen view indices, maps from values to the view indices holding them, its name, type,
 * literal form and text matching at one view index.
 */
package oracle.xdo.template.online.dms.common.internal;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.xdo.template.online.dms.common.XDODmsException;

public interface IDataFieldView extends IFieldView {

    public Set<String> getListOfValues();
    public int getNumberOfNulls();

    public List<DataTuple> getListOfValues(List<Integer> viewIndices, SORT_ORDER sortOrder);

    public Map<DataTuple, List<Integer>> getOrderedViewIndicesMap(List<Integer> viewIndices, SORT_ORDER sortOrder)
        throws XDODmsException;

    public Map<Object, List<Integer>> getLOVsSubIndicesMap(List<Integer> subIndices) throws XDODmsException;

    public String getFieldName();

    public TYPE getType();

    public boolean isLiteral();

    public String getLiteral();

    public boolean contains(int viewIndex, char[] text, char[] search);

    public boolean startsWith(int viewIndex, char[] text, char[] prefix);

    public boolean endsWith(int viewIndex, char[] text, char[] suffix);

}

/*
 * Declares one field's data read by record index: typed getters, an emptiness test, a sort
 * direction, a field index and a comparison of two records.
 */
package oracle.xdo.template.mobile.dms.formula;

/**
 * Abstract interface to data.
 */
public interface DataField {

    boolean isEmptyOrNull(int recordIndex);
    String getFieldID();
    int size();
    void setDescendingOrder();
    int getSortDirection();
    boolean isExpression();
    /**
     * View's formula columns call this with the view's row index.
     */
    Object getValue(int recordIndex);
    String getString(int recordIndex);
    double getDoubleValue(int recordIndex);
    int getIntValue(int recordIndex);
    long getLongValue(int recordIndex);
    int getFieldIndex();
    void setFieldIndex(int fieldIndex);
    int compareRecords(int recordIndex1, int recordIndex2);
    
}

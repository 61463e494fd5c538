/*
 * Gives row-and-column access to a tabular data source: record count, per-field type, raw and
 * typed cell reads and an emptiness test, each addressed by row index and column index, plus
 * addFormulaColumn, which registers a DataField under a formula name.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.util.Date;

import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;

public interface ExpressionDataSet {
    public int getRecordCount();
    public DATA_TYPE getDataFieldType(String fieldName);
    public Object getValue(int rowIndex, int iDataIndex);
    public boolean isEmptyOrNull(final int rowIndex, final int iDataIndex);
    public double getDoubleValue(final int rowIndex, final int iDataIndex);
    public int getIntValue(final int rowIndex, final int iDataIndex);
    public long getLongValue(final int rowIndex, final int iDataIndex);
    public String getString(final int rowIndex, final int iDataIndex);
    public Date getDate(final int rowIndex, final int iDataIndex);
    public int addFormulaColumn(final String formulaName, DataField dataField);
}

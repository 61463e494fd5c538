/*
 * Describes a grid of rows and columns in which each cell holds a list of datums, read and written
 * by row, column and datum index. It also carries row and column headers and labels, grouping,
 * updated-index lists and sort settings. The nested Accessor points at a single cell, Row wraps an
 * Accessor so rows can be compared for sorting, and Group steps through grouped rows by level
 * using next and parentGroup.
 */
package oracle.xdo.template.online.dms.formula;

import java.util.List;

public interface DataGrid {

    int getRowCount();
    int getColumnCount();
    /**
     * The number of datums in each cell, which bounds every datumIndex argument.
     */
    int getDatumCount();

    /**
     * Returns the number of levels in the row header.
     */
    int getRowLevelCount();

    /**
     * Returns the number of levels in the column header.
     */
    int getColumnLevelCount();

    Object getValue(int rowIndex, int columnIndex, int datumIndex) throws FormulaException;
	void setValue(int rowIndex, int columnIndex, int datumIndex, Object value) throws FormulaException;

    List<Object> getData(int rowIndex, int columnIndex) throws FormulaException;
    String getColumnLabels(int columnIndex);
    String getRowLabels(int rowIndex);
    List<Object> getRowLabelValues(int rowIndex);
    List<Object> getColumnLabelValues(int columnIndex);
    List<Integer> getDetailedRowIndices(int groupRowIndex);
    List<Integer> getGroupRowIndices();
    List<Integer> getGroupColumnIndices();
    List<Integer> getUpdatedRowIndices();
    List<Integer> getUpdatedColumnIndices();
    void setUpdatedRowIndices(List<Integer> indices);
    void setUpdatedColumnIndices(List<Integer> indices);
    Group getStartGroupAtLevel(int level);
    List<String> getRowHeaders();
    List<String> getColumnHeaders();
    List<String> getDatumHeaders();
    List<Accessor> getDatumAccessors();
    List<Row> getTableRows();
    boolean hasDataSort();
    /**
     * Datum indices used as sort keys, in order of priority. In RowImpl each entry of
     * getSortDirection is looked up by that datum index and multiplies the comparison, so 1
     * ascends and -1 descends.
     */
    int[] getSortSequence();
    int[] getSortDirection();
    void setSortSequence(int[] sortSequence);
    void setSortDirection(int[] sortDirection);

    interface Group {
        List<Object> getData();
        List<Object> getLabels();
        List<Integer> getDetailedRowIndices();
        int getLevel();
        Group next();
        Group parentGroup();
        boolean hasNext();
    }

    interface Accessor {
        int getRowIndex();
        int getColumnIndex();
        List<Object> getData() throws FormulaException;
        DataGrid getDataGrid();
        boolean isNullData();
        /**
         * In AccessorImpl a null datum gives null, and a non-numeric datum raises
         * FormulaException.
         */
        Number getMeasure(int datumIndex) throws FormulaException;
        void setMeasure(int datumIndex, Number value) throws FormulaException;
    }
    
    interface Row extends Comparable<Row> {
        Accessor getAccessor();
        List<Object> getData();
        List<Object> getLabels();
        List<Object> getCells();
        void setMeasureAt(int measureIndex, Number value); 
    }
}

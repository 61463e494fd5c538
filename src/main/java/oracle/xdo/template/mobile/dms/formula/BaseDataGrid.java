/*
 * Implements data grids for formula evaluation that either forward each call to a wrapped DataGrid
 * or keep their own rows in mGridValues, one list of datum values per row. AccessorImpl is a
 * cursor onto one (row, column) cell and reads or writes its measures. RowImpl wraps an accessor
 * and orders rows by the sort sequence and direction of its accessor's grid. DataGridImpl and
 * TableGridImpl turn a flat value list into rows whose two datums both hold the input value.
 * TableGridImpl then sorts those rows to assign bucket or NTILE numbers and writes them back to
 * its ExpressionField.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo.template.mobile.dms.formula.impl.PriorityDataGridImpl;
import oracle.xdo.template.mobile.dms.formula.impl.TableDataGridImpl;

public abstract class BaseDataGrid implements DataGrid 
{
    /**
     * Grid that calls are forwarded to; null for grids built with the no-argument constructor.
     * Methods that test it for null fall back to local state, while the others need it set.
     */
    protected DataGrid mDataGrid = null;
 
    protected int mDatumCount = 0;
    /**
     * One inner list per row, indexed by datum index; subclasses fill it and getData falls back to
     * it when there is no wrapped grid.
     */
    protected List<List<Object>> mGridValues = new ArrayList<List<Object>>();
    protected List<Accessor> mDatumAccessors = new ArrayList<Accessor>();
    
    
    /**
     * Datum indices compared in turn by RowImpl.compareTo; the default {0} sorts on the first
     * datum only.
     */
    int[] mSortSequence = {0};
    /**
     * Multiplier applied to each key's comparison result, so 1 keeps ascending order and -1
     * reverses it; the default {1} sorts ascending.
     */
    int[] mSortDirection = {1};

    public static final double sEpsilon = 1e-12;

    protected BaseDataGrid() { }
    /**
     * Copies sort settings, datum count and accessors from the wrapped grid at construction,
     * although most getters below still ask the wrapped grid directly.
     */
    protected BaseDataGrid(DataGrid grid) 
    {
        mDataGrid = grid; 
        mDatumCount = grid.getDatumCount();
        mSortSequence = grid.getSortSequence();
        mSortDirection = grid.getSortDirection();
        mDatumAccessors = grid.getDatumAccessors();
       
    }
    
    public abstract List<Integer> getRowIndices();
    public abstract List<Integer> getColumnIndices();
    public abstract List<List<Object>> getGridValues();
    
    public static BaseDataGrid createTableDataGrid(DataGrid dataGrid)
    {
        return new TableDataGridImpl(dataGrid);
    }
    
    public static BaseDataGrid createPriorityDataGrid(DataGrid dataGrid)
    {
        return new PriorityDataGridImpl(dataGrid);
    }
    
    /**
     * Reads from the wrapped grid rather than the mDatumAccessors field copied in the constructor;
     * subclasses that own their rows override this.
     */
    public List<Accessor> getDatumAccessors() { 
        return mDataGrid != null ? mDataGrid.getDatumAccessors() : null;
    }

    public List<Row> getTableRows()
    {
        return mDataGrid.getTableRows();
    }
    
    public int getRowLevelCount() {
        return mDataGrid.getRowLevelCount();
    }
    
    public int getColumnLevelCount() {
        return mDataGrid.getColumnLevelCount();
    }
    
    public int getRowCount() {
        return mDataGrid.getRowCount();
    }

    public int getColumnCount() {
        return mDataGrid.getColumnCount();
    }

    public int getDatumCount() {
        return mDataGrid.getDatumCount();
    }

    /**
     * Without a wrapped grid there is no cell store here, so the value is reported as null.
     */
    public Object getValue(int rowIndex, int columnIndex, int datumIndex) throws FormulaException {
        if(mDataGrid != null)
          return mDataGrid.getValue(rowIndex, columnIndex, datumIndex);
        return null;
    }

    public void setValue(int rowIndex, int columnIndex, int datumIndex,
                         Object val) throws FormulaException {
        mDataGrid.setValue(rowIndex, columnIndex, datumIndex, val);
    }

    public List<Integer> getDetailedRowIndices(int groupRowIndex) {
        return mDataGrid.getDetailedRowIndices(groupRowIndex);
    }

    public Group getStartGroupAtLevel(int level) {
        return mDataGrid.getStartGroupAtLevel(level);
    }

    public List<Integer> getGroupRowIndices() {
        return mDataGrid.getGroupRowIndices();
    }

    public List<Integer> getGroupColumnIndices() {
        return mDataGrid.getGroupColumnIndices();
    }

    public List<String> getDatumHeaders() {
        return mDataGrid.getDatumHeaders();
    }

    public List<String> getRowHeaders() {
        return mDataGrid.getRowHeaders();
    }

    public List<String> getColumnHeaders() {
        return mDataGrid.getColumnHeaders() ;    }

    public String getColumnLabels(int columnIndex) {
        return mDataGrid.getColumnLabels(columnIndex) ;    }

    public String getRowLabels(int rowIndex) {
        return mDataGrid.getRowLabels(rowIndex) ;    
    }

    /**
     * Without a wrapped grid, the row list at rowIndex in getGridValues() is returned and
     * columnIndex is ignored; an empty or null value list gives null.
     */
    public List<Object> getData(int rowIndex, int columnIndex) throws FormulaException {
        if(mDataGrid != null)
        return mDataGrid.getData(rowIndex, columnIndex);
        List<List<Object>> gridVals = getGridValues();
        if(gridVals != null && gridVals.size() > 0)
          return gridVals.get(rowIndex);
        return null;
    }
    
    public int[] getSortSequence() {
        return mSortSequence;
    }

    public int[] getSortDirection() {
        return mSortDirection;
    }

    /**
     * Forwards first so the wrapped grid and this grid hold the same sequence afterwards.
     */
    public void setSortSequence(int[] sortSequence) {
        if(mDataGrid != null)
         mDataGrid.setSortSequence(sortSequence);
        mSortSequence = sortSequence;
    }

    /**
     * Same forwarding as setSortSequence, keeping both grids' directions in step.
     */
    public void setSortDirection(int[] sortDirection) {
        if(mDataGrid != null)
         mDataGrid.setSortDirection(sortDirection);
       mSortDirection = sortDirection;
    }

    public List<Object> getRowLabelValues(int rowIndex) {
        if(mDataGrid == null)
         return null;
        return mDataGrid.getRowLabelValues(rowIndex);
    }

    public boolean hasDataSort() {
        return mDataGrid.hasDataSort();
    }

    public List<Object> getColumnLabelValues(int columnIndex) {
        if(mDataGrid == null)
         return null;
        return mDataGrid.getColumnLabelValues(columnIndex);
    }
    
    public List<Integer> getUpdatedRowIndices()
    {
        return mDataGrid.getUpdatedRowIndices();
    }
    
    public List<Integer> getUpdatedColumnIndices()
    {
        return mDataGrid.getUpdatedColumnIndices();
    }
    
    public void setUpdatedRowIndices(List<Integer> indices) {
         mDataGrid.setUpdatedRowIndices(indices);
    }
    
    public void setUpdatedColumnIndices(List<Integer> indices) {
         mDataGrid.setUpdatedColumnIndices(indices);
    }
    
    /**
     * Every accessor made by the grids below points at column 0 of its row.
     */
    public static Accessor createAccessor(int rowIndex, int columnIndex, DataGrid dataGrid)
    {
        return new AccessorImpl(rowIndex, columnIndex, dataGrid);
    }

    /**
     * Cell cursor that routes reads and writes to its grid, going straight to the grid's value
     * lists when the grid is a BaseDataGrid that exposes them.
     */
    public static class AccessorImpl  implements Accessor 
    {  
        int mRowIndex = 0;
        int mColumnIndex = 0;
        
        DataGrid mDataGrid = null;
        
        public AccessorImpl(int rowIndex, int columnIndex, DataGrid dataGrid)
        { 
            mDataGrid = dataGrid;
            mRowIndex = rowIndex;
            mColumnIndex = columnIndex;
        }

        public int getRowIndex() {
            return mRowIndex;
        }

        public int getColumnIndex() {
            return mColumnIndex;
        }    
        
        /**
         * With value lists available, the datum is read from row mRowIndex and the column is
         * ignored. For a DataGridImpl built from [5, 7], row 1 gives 7 for datum 0. Otherwise
         * getValue is used: null passes through and a non-Number raises FormulaException.
         */
        public Number getMeasure(int datumIndex) throws FormulaException { 
            
            List<List<Object>> gridVals = mDataGrid instanceof BaseDataGrid ? ((BaseDataGrid)mDataGrid).getGridValues(): null;

            if(gridVals != null) {    
                Object val = gridVals.get(mRowIndex).get(datumIndex);                
                // A non-Number here surfaces as ClassCastException rather than FormulaException.
                return (Number)val;
             } 

            Object val = mDataGrid.getValue(mRowIndex, mColumnIndex, datumIndex);
            if(val == null)
               return null;
            if(val instanceof Number)
              return (Number)val;
            throw new FormulaException("Measure must be of number type.");
        } 
        
        /**
         * Shows datum 0 with its position, or an empty string when that measure is null or cannot
         * be read.
         */
        public String toString()
        {
            Object v = null;
            try {
                v = this.getMeasure(0);
                if(v == null)
                  return "";
                return "\n" + v.toString() + ", at row: " + this.getRowIndex()  + ", column: " +  this.getColumnIndex();
            } catch (FormulaException e) {
                e.printStackTrace();
            }
            return "";
        }


        /**
         * Uses the same routing as getMeasure, so a write and a later read go to the same store.
         */
        public void setMeasure(int datumIndex, Number value) throws FormulaException {
            List<List<Object>> gridVals = mDataGrid instanceof BaseDataGrid ? ((BaseDataGrid)mDataGrid).getGridValues(): null;
            if(gridVals != null) { 
                List<Object> measures = gridVals.get(mRowIndex);
                measures.set(datumIndex, value);
            } else {
                mDataGrid.setValue(mRowIndex, mColumnIndex, datumIndex, value);
            }
        }
        
        public List<Object> getData() throws FormulaException { 
            return mDataGrid.getData(mRowIndex, mColumnIndex);
        }
        
        /**
         * Treats the cell as empty when its data cannot be read, is null, or holds only nulls and
         * Double NaN values. For example, [NaN, null] is empty, while [NaN, 0] is not.
         */
        public boolean isNullData()
        {
            List<Object> vals = null;
            try {
                vals = getData();
            } catch (Exception e) {
                return true;
            }
            if(vals == null)
                return true;
            for(int i = 0; i < vals.size(); i++)
            {
                Object v = vals.get(i); 
                if(v instanceof Double) {
                  if(!((Double)v).isNaN())
                    return false;
                } else if( v != null) {
                    return false;
                }
            }
            return true;
        }

        public DataGrid getDataGrid() {
            return  mDataGrid;
        }
    } 

    /**
     * Sortable row view over one accessor, used by Collections.sort in the bucket and NTILE
     * routines.
     */
    public static class RowImpl implements Row, Comparable<Row>
    { 
        private Accessor mAccessor = null;
        private boolean bNullsOrderFirst = false;
        /**
         * Null placement comes from the ExpressionField of a TableGridImpl; for any other grid
         * nulls sort last.
         */
        public RowImpl(Accessor accessor) { 
            mAccessor = accessor;
            
            Object dg = mAccessor.getDataGrid();
            if(dg instanceof TableGridImpl) {
                ExpressionField ef = ((TableGridImpl)dg).getExpressionField();
                if(ef != null)
                  bNullsOrderFirst = ef.isNullsOrderFirst();
            }
        }
        
        /**
         * Each row's data is compared key by key using its grid's sort sequence and direction.
         * With no sequence every pair ties, and because Collections.sort is stable the input order
         * is kept.
         */
        public int compareTo(Row o) 
        { 
            List<Object> lhs = this.getData();
            List<Object> rhs = o.getData();
            
            int[] sorSequence = mAccessor.getDataGrid().getSortSequence();
            int[] sorDirection = mAccessor.getDataGrid().getSortDirection();

            int k, cp;
            Object lhsv, rhsv;
            if(sorSequence != null && sorSequence.length > 0)
            {
                // A row with no data at all sorts after rows with data, whatever the direction or
                // null setting.
                if(lhs == null && rhs == null)
                    return 0;
                if(lhs == null)
                    return 1;
                if(rhs == null)
                    return -1;
                
                for(int j = 0; j < sorSequence.length; j++)
                {
                    k = sorSequence[j];
                    lhsv = lhs.get(k);
                    rhsv = rhs.get(k);
                    // Both keys null counts as a tie on this key, so the next sort key is
                    // consulted.
                    if(lhsv == null && rhsv == null)
                      continue;                        
                    // Null placement ignores the direction multiplier, so nulls stay first or last
                    // in both ascending and descending sorts.
                    if(lhsv == null)
                      return bNullsOrderFirst ? -1 : 1;                        
                    if(rhsv == null)
                      return bNullsOrderFirst ? 1 : -1;                        
                    
                    // Keys must be mutually Comparable; mixed types at the same datum index raise
                    // ClassCastException.
                    cp = ((Comparable)lhsv).compareTo(rhsv);
                    // Direction -1 flips the result: comparing 3 with 5 gives a negative value,
                    // times -1 becomes positive, so 3 sorts after 5.
                    if(cp != 0)
                        return sorDirection[j] * cp;
                }
            }
            return 0; //Equal value
        }

        /**
         * Labels come from the row and column headers of the accessor's cell and are returned in
         * the list the grid supplies.
         */
        public List<Object> getLabels() {
            int rowIndex = mAccessor.getRowIndex();
            int colIndex = mAccessor.getColumnIndex();
            List<Object> labels = null;

            // A row index of 0 takes the measure branch below, so only the column labels are used
            // for that row.
            if(rowIndex > 0) { //Row hierarchy               
                labels = mAccessor.getDataGrid().getRowLabelValues(rowIndex);
                if(colIndex > 0)
                    labels.addAll(mAccessor.getDataGrid().getColumnLabelValues(colIndex));
            } else { //Measure hierarchy
                labels = mAccessor.getDataGrid().getColumnLabelValues(colIndex);
            }
            return labels;
        }

        /**
         * Builds labels followed by datum values. When data is missing, the labels are padded with
         * one null per datum. When labels are missing, the data alone is returned.
         */
        public List<Object> getCells() {
            List<Object> cells = getLabels();
            List<Object> data = getData();
            if(cells == null || data == null) {
                if(cells == null)
                    return data;
                for(int i = 0; i < mAccessor.getDataGrid().getDatumCount(); i++)
                    cells.add(null);
            } else {
                cells.addAll(data);
            }
            return cells;
        }

        public Accessor getAccessor() { 
            return mAccessor;
        }

        /**
         * Failures are printed and swallowed, so callers cannot tell whether the write happened.
         */
        public void setMeasureAt(int datumIndex, Number value) { 
            try {                
                mAccessor.setMeasure(datumIndex,value);
            } catch (FormulaException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null after printing the error, which compareTo then treats as a row with no
         * data.
         */
        public List<Object> getData() {
            try {
                return mAccessor.getData();
            } catch (FormulaException e) {
                e.printStackTrace();
                return null;
            }
        }
        
        public String toString() {
            return "\n" + mAccessor.getRowIndex() + ": " + getCells().toString() ;
            
        }
    }

    /**
     * Self-contained grid with no wrapped grid: each input value becomes one row, and every row is
     * reached through a column-0 accessor.
     */
    public static class DataGridImpl extends BaseDataGrid 
    { 
        /**
         * Placing the value in both datum slots keeps datum 0 as the sort key while datum 1 can be
         * overwritten. For values [4, 9], the rows are [4, 4] and [9, 9].
         */
        public DataGridImpl(List<Object> values) {
            super();           
            for(Object v : values)
            { 
                List<Object> rvs = new ArrayList<Object>();
                rvs.add(v);
                rvs.add(v);
                mGridValues.add(rvs);
            }
            
            for(int i = 0; i < mGridValues.size(); i++)
            {
                Accessor acc = BaseDataGrid.createAccessor(i, 0, this);
                if(acc != null)
                    mDatumAccessors.add(acc);
             }
        }

        public List<Object> getData(int rowIndex, int columnIndex) throws FormulaException { 
            return mGridValues.get(rowIndex);
        } 
        
        public Object getValue(int rowIndex, int columnIndex, int datumIndex) throws FormulaException { 
            return mGridValues.get(rowIndex).get(datumIndex);
        } 
        
        public void setValue(int rowIndex, int columnIndex, int datumIndex, Object val) throws FormulaException {   
            // Only Number values can be stored; any other type raises ClassCastException.
            mGridValues.get(rowIndex).set(datumIndex, (Number)val);            
        } 
        
        /**
         * Builds new RowImpl wrappers on every call, so sorting the returned list does not reorder
         * the grid.
         */
        public List<Row> getTableRows() {
            List<Row> rows = new ArrayList<Row>();
            for (Accessor acc : mDatumAccessors) {
                rows.add(new RowImpl(acc));
             }
            return rows;
        }

        public List<Integer> getRowIndices() { 
            return null;
        }

        public List<Integer> getColumnIndices() { 
            return null;
        }

        public List<List<Object>> getGridValues() {
            return mGridValues;
        }

        public List<Accessor> getDatumAccessors() {
            return mDatumAccessors;
        }

        /**
         * Each row holds two datums: the value and its copy.
         */
        public int getDatumCount() {
            return 2;
        }

        public int getRowCount() {
            return mGridValues.size();
        }

        /**
         * True unless the sequence was set to null or an empty array, since it defaults to {0}.
         */
        public boolean hasDataSort() {
            return mSortSequence != null && mSortSequence.length > 0;
        }
    } 

    /**
     * Grid over one expression's values that sorts its rows and computes bucket and NTILE numbers.
     * These are written back to the expression field by row index.
     */
    public static class TableGridImpl extends BaseDataGrid implements TableDataGrid 
    {
        //Initialize default sort info
        int[] mSortSequence = {0};
        /**
         * These sort fields hide the base-class fields of the same names. The overriding getters
         * and setters below use these copies, which is also what RowImpl reads.
         */
        int[] mSortDirection = {1};
        /**
         * Shared row list, filled lazily by getRows or appended to by initRows; sorting it in
         * place changes what getRowAt sees after updateIndices.
         */
        List<Row> mRows = new ArrayList<Row>();
        /**
         * Maps an original row index to its position in mRows; it starts as the identity and is
         * rebuilt by updateIndices.
         */
        List<Integer> mIndices = null;
        DataBuffer mDataBuffer = null;
        /**
         * When set, getTableRows is restricted to the accessors at these positions.
         */
        List<Integer> mGroupIndices = null;
        /**
         * Stays null until a Number value is seen, so a list with no numbers leaves both bounds
         * null.
         */
        Number mMaximum = null;
        Number mMinimum = null;
            
        ExpressionField mExpressionField = null;
        Token.TYPE mType = null;

        /**
         * Number of input values, used as the first synthetic key for empty buckets in
         * deriveBucketValues.
         */
        private int mRowCount = 0; 
        
        public TableGridImpl(ExpressionField exprField, Token.TYPE type)
        {
            super();
            mExpressionField = exprField;
            // The expression field must be non-null because its values seed the grid.
            initialize(exprField.getValues(), type);
         }
        
        public TableGridImpl(List<Object> values, Token.TYPE type)
        {
            super();
            initialize(values, type);
        }
        
        public ExpressionField getExpressionField()
        {
            return mExpressionField;
        }
        
        public Number getMaximum() { 
            return mMaximum;
        }
        
        public Number getMinimum() { 
            return mMinimum;
        }
         
        /**
         * Tracks the extremes of the numeric values only, comparing by doubleValue but keeping the
         * original Number objects. For [3, "a", -2], max is 3 and min is -2. Every value becomes a
         * row [v, v] with its own accessor and identity index.
         */
        private void initialize(List<Object> values, Token.TYPE type)
        {
            mType = type;
            Object v;
            List<Object> rvs;
            
            int cnt = values.size();
            for(int i = 0; i< cnt; i++)
            {  
                v = values.get(i); 
         
                if(v instanceof Number)
                 {
                    if(mMinimum == null)
                    {
                        // Infinite sentinels ensure the first number replaces both bounds.
                        mMaximum = Double.NEGATIVE_INFINITY;
                        mMinimum = Double.POSITIVE_INFINITY;
                    }

                    if(((Number)v).doubleValue() > mMaximum.doubleValue())      
                          mMaximum = (Number)v;
                    
                    if(((Number)v).doubleValue() < mMinimum.doubleValue())      
                          mMinimum = (Number)v;
                 } 

                rvs = new ArrayList<Object>();
                rvs.add(v);
                rvs.add(v);
                mGridValues.add(rvs);
            }
            
            mRowCount = mGridValues.size(); 
            
            mIndices = new ArrayList<Integer>(mGridValues.size());
            for(int i = 0; i < mGridValues.size(); i++)
            {
                Accessor acc = BaseDataGrid.createAccessor(i, 0, this);
                if(acc != null)
                   mDatumAccessors.add(acc);
                mIndices.add(i);
            }
        }
        
        /**
         * Run after mRows is reordered so that getRowAt(i) returns the row whose original index is
         * i. If sorted mRows hold rows 2, 0, 1, then mIndices becomes [1, 2, 0], and getRowAt(0)
         * returns mRows.get(1).
         */
        public void updateIndices()
        {
            for(int i = 0; i < mRows.size(); i++)
            {
                Row row = mRows.get(i);
                int pos = row.getAccessor().getRowIndex();
                mIndices.set(pos, i);
            }
        }
        
        public Row getRowAt(int i)
        {
            return mRows.get(mIndices.get(i));
        }

        /**
         * Stores locally only; nothing is forwarded to the base class's wrapped grid.
         */
        public void setSortSequence(int[] sortSequence) { 
            mSortSequence = sortSequence;
        }

        public void setSortDirection(int[] sortDirection) {
           mSortDirection = sortDirection;
        }

        public int[] getSortSequence() {  
             return mSortSequence;
        }

        public int[] getSortDirection() {  
             return mSortDirection;
        }

        public List<Integer> getRowIndices() { 
            return null;
        }

        public List<Integer> getColumnIndices() { 
            return null;
        }
        
        /**
         * Builds the rows once; later calls return the same list, including any reordering done by
         * sorting it.
         */
        public List<Row> getRows() {
            if(this.mRows.isEmpty())
              for(Accessor acc : mDatumAccessors)
                 mRows.add(new RowImpl(acc));
            return mRows; 
        }
        
        /**
         * Appends without clearing, so calling it again adds duplicate rows. With indices, only
         * accessors whose row index is listed are kept.
         */
        public void initRows(List<Integer> indices)
        {  
            if(indices == null)
            {
                for(Accessor acc : mDatumAccessors)
                    mRows.add(new RowImpl(acc));
            } else { 
                for(Accessor acc : mDatumAccessors)
                    if(indices.contains(acc.getRowIndex()))
                      mRows.add(new RowImpl(acc));
            }
        }

        /**
         * sizeLimit only takes effect when the buffer is first created; afterwards the buffer is
         * cleared and reused.
         */
        public void initlializeDataBuffer(int sizeLimit) { 
            if(mDataBuffer == null)
             mDataBuffer = new DataBuffer(sizeLimit);
            else
             mDataBuffer.clear();
        }
        
        public DataBuffer getDataBuffer() { 
          return mDataBuffer;
        }

        public List<Accessor> getDatumAccessors() { 
            return  mDatumAccessors;
        }
        
        public void setCurrentGroupIndices(List<Integer> indices)
        {
            this.mGroupIndices = indices;
        }
        
        public List<Integer> getCurrentGroupIndices()
        {
            return mGroupIndices;
        }

        public List<List<Object>> getGridValues() {
            return mGridValues;
        }
        
        /**
         * Without group indices this returns the shared mRows list, so the sorts in createBuckets
         * and deriveNTILEValues reorder it. With group indices, fresh rows are built; the accessor
         * at position n serves row n because initialize adds them in order.
         */
        public List<Row> getTableRows() {
            if(mGroupIndices == null)
            return getRows();

            List<Row> rows = new ArrayList<Row>();
            Row r;
            Accessor acc;
            int cnt = mGroupIndices.size();
            int idx;
            for(int i = 0; i < cnt; i++)
            {
                idx = mGroupIndices.get(i);
                acc = mDatumAccessors.get(idx);
                r = new RowImpl(acc);
                rows.add(r);
            }
            return rows;
        }
        
        /**
         * An empty or null filter means no filtering, so the current table or group rows are
         * returned.
         */
        public List<Row> getFilteredRows(List<Integer> indices) {
            if(indices == null || indices.size() == 0)
                return getTableRows();
            List<Row> rows = new ArrayList<Row>();
            Row r;
            Accessor acc;
            int cnt = indices.size();
            int idx;
            for(int i = 0; i < cnt; i++)
            {
                idx = indices.get(i);
                acc = mDatumAccessors.get(idx);
                r = new RowImpl(acc);
                rows.add(r);
            }
            return rows;
        }
       
        /**
         * Needs the expression-field constructor; grids built from a plain list have no field to
         * read.
         */
        public List<Object> getValues()
        {
            return mExpressionField.getValues();
        }
        
       public Token.TYPE getTokenType()
       {
           return this.mType;
       }
        
        /**
         * Sorts rows ascending when startBound < endBound and descending otherwise, then walks
         * them once to fill fixed-width buckets in order. Values come from datum 0, with Date
         * converted to epoch milliseconds. At least one row is required because the first row is
         * taken without a check.
         */
        public List<Bucket> createBuckets(Number startBound, Number endBound, Number breaks)
        {
            List<Row> rows = this.getTableRows();    
            int numBreaks = breaks.intValue();
            double minValue = startBound.doubleValue();
            double maxValue = endBound.doubleValue(); 
            boolean order = minValue < maxValue;
            
            if(order)
                 Collections.sort(rows);
            else
                 Collections.sort(rows, Collections.reverseOrder());
            
            // For start 0, end 10 and 2 breaks, the width is 5 and the bounds become [-MAX, 0, 5,
            // 10].
            double range = Math.abs(maxValue - minValue);
            double width = range / numBreaks;
            
            List<Double> bounds = new ArrayList<Double>();
            // A sentinel opens an extra bucket before the start bound for values outside the
            // range.
            double first = order ? -Double.MAX_VALUE : Double.MAX_VALUE;
            
            double bound = order ? Math.min(minValue,maxValue): Math.max(minValue,maxValue);
            
            bounds.add(first);
            
            // Adds breaks + 1 boundaries so that the buckets cover the range. In the example they
            // are (-MAX,0], (0,5] and (5,10], and the last bucket below adds (10,MAX].
            for(int i = 0; i <= numBreaks; i++)
            {
                bounds.add(bound);
                bound = order ? bound + width : bound - width;
            }
             
            List<Bucket> buckets = new ArrayList<Bucket>();
            
            int boundsCnt = bounds.size();
            Bucket bkt; 
            for(int i = 0; i < boundsCnt - 1; i++)
            { 
                // In descending order the bounds run high to low, so they are swapped to keep the
                // lower bound first. Start 10, end 0 and 2 breaks give (10,MAX), (5,10) and (0,5),
                // then (-MAX,0].
                bkt = order ? new Bucket(i, bounds.get(i), bounds.get(i+1)) : new Bucket(i, bounds.get(i+1), bounds.get(i));
                buckets.add(bkt);
            }
            
            Bucket bktLast = order ? new Bucket(boundsCnt - 1, bounds.get(boundsCnt - 1), Double.MAX_VALUE)
                                   : new Bucket(boundsCnt - 1, -Double.MAX_VALUE, bounds.get(boundsCnt - 1));
            buckets.add(bktLast);
            
            Iterator<Row> it = rows.iterator();
            // Holds the next sorted row not yet placed; null once every row is placed.
            Row unfilled = it.next();  
            int bktCnt = buckets.size();
            
            Number lb ;
            Number ub ;
            for(int i = 0; i < bktCnt; i++)
            {
                bkt = buckets.get(i);
                lb = bkt.getLowerBound();
                ub = bkt.getUpperBound();
                
                
                // Because rows are sorted, a row that fails this bucket's test is carried to the
                // next bucket. Rows still left after the last bucket stay unassigned.
                while(unfilled != null)
                {  
                    Object v = unfilled.getData().get(0);
                    if(v instanceof Date)
                      v = ((Date)v).getTime();
                    boolean toBeAdded = isInBetween((Number)v, lb, ub, minValue, maxValue);
                    
                    if(!toBeAdded)
                        break;
                    
                    bkt.add(unfilled);
                    unfilled = null;
                    if(it.hasNext())
                      unfilled  = it.next();
                }
            }
            
            int bucketCnt = buckets.size();
            
            for(int i = 0; i < bucketCnt; i++) {
                bkt = buckets.get(i);
                // WIDTH_BUCKET numbers buckets by position, shifted up by one when descending;
                // other types use the bucket's lower bound. Ascending, a 3 in (0,5] gets 1 or 0.0.
                if(mType == Token.TYPE.WIDTH_BUCKET)
                  bkt.applyBucketValue(i + (order ? 0 : 1));
                else
                  bkt.applyBucketValue(bkt.getLowerBound().doubleValue());    
            }
            
            return buckets;
        }
        
        /**
         * BUCKET and WIDTH_BUCKET accept values in (lb, ub], and other types accept values in [lb,
         * ub).
         */
        private boolean isInBetween(Number value, Number lb, Number ub, double minValue, double maxValue)
        { 
            if(value != null) {
                if(mType == Token.TYPE.BUCKET || mType == Token.TYPE.WIDTH_BUCKET)
                    return ((value.doubleValue() > lb.doubleValue()) && (value.doubleValue() <= ub.doubleValue()));
                return (value.doubleValue() >= lb.doubleValue() && value.doubleValue() < ub.doubleValue());
                                
            } 
            // Nulls fall into a bucket starting below minValue when they sort first, or into one
            // ending above maxValue when they sort last. In the ascending example these are the
            // -MAX sentinel bucket and the (10,MAX] bucket, matching where RowImpl puts nulls.
            // This needs the expression field.
            return  mExpressionField.isNullsOrderFirst() ? lb.doubleValue() < minValue : (ub.doubleValue() > maxValue);

            
        }
        
 
        /**
         * Merges the per-row values of all buckets into one map ordered by key, then writes each
         * entry into the expression field.
         */
        public void deriveBucketValues(Number startBound, Number endBound, Number numBuckets)
        { 
            List<Bucket> buckets = this.createBuckets(startBound, endBound, numBuckets);            
            Number val;
            Bucket bk;
            Map<Integer, Number> output = new TreeMap<Integer, Number>();
            int cnt = buckets.size();
            int emptyBucketCnt = 0;
            for(int i = 0; i < cnt; i++)
            {
                bk = buckets.get(i);
                Map<Integer, Number> bkVals = bk.getBucketValues();
                if(bkVals.size() > 0) {
                  output.putAll(bkVals);
                }
                else
                {                    
                     // Empty bucket: add an extra entry after the last row
                     val =  mType == Token.TYPE.BUCKET ? bk.getLowerBound() : bk.getIndex();
                     // Empty buckets take consecutive keys from mRowCount, so with 4 rows two
                     // empty buckets use keys 4 and 5.
                     output.put(mRowCount + emptyBucketCnt++, val);
                }
            }
            
            Integer k ;
            Number v;
            for (Map.Entry<Integer, Number> ent : output.entrySet()) 
            { 
                k = ent.getKey();
                v = ent.getValue();
                mExpressionField.setValue(k, v);
            }
        }
        
        /**
         * Sorts the rows and splits them into numBuckets groups as even as possible, numbered from
         * 1. numBuckets must be positive or the division raises ArithmeticException.
         */
        public List<Bucket> deriveNTILEValues(int numBuckets, boolean descending)
        {                
            List<Row> rows = this.getTableRows();    

            if(!descending)
              Collections.sort(rows);
            else
              Collections.sort(rows, Collections.reverseOrder());
            
	    int h = rows.size() / numBuckets;
	    int r = rows.size() % numBuckets;
            int offset;
	    List<Bucket> buckets = new ArrayList<Bucket>();
            Bucket bucket;
            for (int i = 0; i < numBuckets; i++) {
            	// The first rows % numBuckets buckets take one extra row; 10 rows into 3 buckets
            	// gives sizes 4, 3 and 3.
            	offset = i < r ? 1 : 0;
                buckets.add(new Bucket(h + offset));
            }
            
            Iterator<Row> iter = rows.iterator();
          
            // Buckets are filled from consecutive sorted rows, so lower-numbered buckets get the
            // earlier rows in the chosen order.
            for(int i = 0; i < buckets.size(); i++)
            {
                bucket = buckets.get(i);
                while(!bucket.isFull())
                {
                    bucket.addItem(iter.next());
                }
            }
            
            
            Bucket bkt;
            for(int i = 0; i < buckets.size(); i++)
            { 
                bkt = buckets.get(i); 
                bkt.applyBucketValue(i + 1);                 
            }
            
            Map<Integer, Number> output = new TreeMap<Integer, Number>();
            int cnt = buckets.size();
            for(int i = 0; i < cnt; i++)
            {
                bkt = buckets.get(i);
                Map<Integer, Number> bkVals = bkt.getBucketValues();
                output.putAll(bkVals);
            }
            
            Integer k ;
            Number v;
            // Grids built from a plain value list have no expression field, so their values are
            // only returned in the buckets.
            if(mExpressionField != null)
            for (Map.Entry<Integer, Number> ent : output.entrySet()) 
            { 
                k = ent.getKey();
                v = ent.getValue();
                mExpressionField.setValue(k, v);
            }

            return buckets;
        }

    }

}

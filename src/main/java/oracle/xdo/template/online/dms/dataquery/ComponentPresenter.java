/*
 * Builds the finished grid of a data query from a ComponentModel and an IDataStore, and exposes it
 * as a DataGrid. The constructor first copies level counts, field IDs and group filters from the
 * model. It then turns the datum sort priorities into a sort sequence and per-datum directions,
 * and hands itself to the data store's populateFieldView. createComponentView then binds every
 * formula to the ExpressionFields registered in mExpressionFieldMap, filters the records, and
 * builds a CompositeSummary tree over the row fields. It sorts that tree, creates one Accessor per
 * row/column group intersection, optionally reorders rows by datum values, evaluates running and
 * analytic datums, and renders the data. Most DataGrid methods delegate to the ComponentView built
 * there, so they need a fully constructed presenter.
 */
package oracle.xdo.template.online.dms.dataquery;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import oracle.xdo.template.online.dms.api.DataQueryRequest;
import oracle.xdo.template.online.dms.api.DataQueryResponse;
import oracle.xdo.template.online.dms.api.IDataStore;
import oracle.xdo.template.online.dms.common.BusinessContext;
import oracle.xdo.template.online.dms.common.DMSLoggerManager;
import oracle.xdo.template.online.dms.common.DataQueryException;
import oracle.xdo.template.online.dms.common.TreeNode;
import oracle.xdo.template.online.dms.common.XDODmsException;
import oracle.xdo.template.online.dms.formula.BaseDataGrid;
import oracle.xdo.template.online.dms.formula.DataGrid;
import oracle.xdo.template.online.dms.formula.Expression;
import oracle.xdo.template.online.dms.formula.ExpressionField;
import oracle.xdo.template.online.dms.formula.ExpressionHandler;
import oracle.xdo.template.online.dms.formula.FormulaException;
import oracle.xdo.template.online.dms.formula.TableDataGrid;
import oracle.xdo.template.online.dms.formula.impl.EvaluationContextImpl;

/**
 * This class represents the global view of a component.  It manages the overall summaries and sub-summaries
 * inside the component, and manages how those summaries are rendered for the given DataQueryRequest.  This component view implements the
 * DataGrid interface so that formulas can run against it.
 */
public class ComponentPresenter implements DataGrid {
    protected static Logger sLog = DMSLoggerManager.getLogger("oracle.xdo.template.online.dms.dataquery");
    String mContextPath = null;
    ComponentModel mComponentModel = null;
    /**
     * Field ID to ExpressionField, written by setDataFieldInfo; read when binding formula
     * variables and when splitting a level into groups, where a missing ID throws XDODmsException.
     */
    Map<String, ExpressionField> mExpressionFieldMap = new TreeMap<String, ExpressionField>();
    BusinessContext mBusinessContext = null;
    /**
     * Field ID to the field index passed to setDataFieldInfo; a later call for the same ID
     * overwrites it.
     */
    Map<String, Integer> mFieldIndexMap = new TreeMap<String, Integer>();
    List<String> mFieldIDs = null;
    int mRowLevelCount = 0;
    int mColLevelCount = 0;
    int mDatumCount = 0;
    List<String> mRowFieldIDs = null;
    List<String> mColumnFieldIDs = null;
    /**
     * Same list objects as the model's: per row (or column) level the group filter or null, or an
     * empty list when no level has a filter.
     */
    List<ExpressionHandler> mRowGroupFilter = null;
    List<ExpressionHandler> mColumnGroupFilter = null;

        IDataStore mDataStore = null;
	Summary mSummary = null;
	JsonObject mColumnSummary = null;
	JsonObject mRowSummary = null;
	JsonObject mDataSummary = null;
        ComponentView mComponentView = null;
        /**
         * Datum indexes in ascending priority order; empty when no datum has a priority, which
         * makes hasDataSort false.
         */
        int[] mSortSequence = null;
        /**
         * Per datum: 1 ascending, -1 descending, 0 when the selector gives neither order.
         */
        int[] mSortDirection = null;
        /**
         * Row group indices in the order rows are shown: group order, or the first-seen order of
         * the sorted rows when a data sort applies.
         */
        List<Integer> mUpdatedRowIndices = null;
        List<Integer> mUpdatedColumnIndices = null;
        /**
         * One Row per accessor that has data, built once by initAccessorRows and sorted in place.
         */
        List<Row> mRows = null;
        /**
         * One Accessor per row/column group intersection in row-major order, created in
         * createComponentView.
         */
        protected List<Accessor> mDatumAccessors = null;

        /**
         * Throws DataQueryException for any failure while building the view, wrapping the
         * underlying exception.
         */
        public ComponentPresenter(ComponentModel template, IDataStore dataStore) throws DataQueryException {
            mComponentModel = template;
            mDataStore = dataStore;

            mContextPath = template.getContextPath();
            mBusinessContext = template.getBusinessContext();
            mRowLevelCount = mComponentModel.getRowLevelCount();
            mColLevelCount = mComponentModel.getColumnLevelCount();
            mDatumCount = mComponentModel.getDatumCount();
            mRowFieldIDs = mComponentModel.getRowFieldIDs();
            mColumnFieldIDs = mComponentModel.getColumnFieldIDs();
            mRowGroupFilter = mComponentModel.mRowGroupFilter;
            mColumnGroupFilter = mComponentModel.mColumnGroupFilter;

            //Create sort sequence and direction arrays
            List<Integer> priorities = mComponentModel.getDatumSortPriority();
            //convert priorities into sort sequence and direction
            Map<Integer, Integer> seqMap = new TreeMap<Integer,Integer>();
            // A TreeMap keyed by priority yields datums in ascending priority; datums with a null
            // priority are left out, and when two datums share a priority the later one replaces
            // the earlier. Example: priorities [2, null, 1] give seqMap {1=2, 2=0}, so
            // mSortSequence is [2, 0].
            for (int i=0; i<mDatumCount; i++) {
                Integer priority = priorities.get(i);
                if (priority != null) {
                    int key = priority;
                    seqMap.put(key,i);
                }
            }
            int seqPos = 0;
            mSortSequence = new int[seqMap.size()];
            for (Map.Entry<Integer,Integer> ent : seqMap.entrySet()) {
                mSortSequence[seqPos++] = ent.getValue();
            }

            List<DataQueryRequest.Selector.SortOrder> orders = mComponentModel.getDatumSortOrder();
            // Java zero-fills the array, so a datum with no ascending or descending order keeps
            // direction 0.
            mSortDirection = new int[mDatumCount];
            for (int i=0; i<mDatumCount; i++) {
                if (orders.get(i) == DataQueryRequest.Selector.SortOrder.ASCENDING) {
                    mSortDirection[i] = 1;
                }  else if (orders.get(i) == DataQueryRequest.Selector.SortOrder.DESCENDING) {
                    mSortDirection[i] = -1;
                }
            }

            //Load and calculate all the data
            mDataStore.populateFieldView(mComponentModel, this);
            //Calculate all the summaries and values from the loaded data so that it's ready to be rendered
            try {
                // Runs after populateFieldView because binding and grouping read
                // mExpressionFieldMap, which only setDataFieldInfo fills.
                createComponentView();
            } catch (DataQueryException e) {
                throw new DataQueryException("DataQueryException from componentView creation.", e);
            } catch (Exception ex) {
                // Any other exception, FormulaException included, is wrapped so the constructor
                // only declares DataQueryException.
                throw new DataQueryException("Unexpected Exception from componentView creation.", ex);
            }
        }

        public Map<String, ExpressionField> getExpressionFieldMap() {
            return mExpressionFieldMap;
        }

        public Summary getGlobalSummary() {
            return mComponentView.getGlobalSummary();
        }

        public Integer getSimpleAggregationReference(String simpleAggregateID) {
            return mComponentModel.getSimpleAggregationReference(simpleAggregateID);
        }

        public List<String> getRowFieldIDs() {
            return mRowFieldIDs;
        }

        public List<String> getColumnFieldIDs() {
            return mColumnFieldIDs;
        }

        public BusinessContext getBusinessContext() {
            return mBusinessContext;
        }

        public String getContextPath() {
            return mContextPath;
        }

        public ComponentModel getComponentModel() {
            return mComponentModel;
        }

        public ComponentView getComponentView() {
            return mComponentView;
        }

        public ExpressionHandler getFilterExpressionHandler() {
            return mComponentModel.getFilterExpression();
        }

        List<String> getRepeatableFieldIDs() {
            return mComponentView.getRepeatableFieldIDs();
        }

        List<String> getRepeatableFieldIDsAtLevel(int rowLevel) {
            return mComponentView.getRepeatableFieldIDsAtLevel(rowLevel);
        }

        /**
         * Registers a field under its ID for later binding; registering the same ID again replaces
         * both map entries.
         */
        public void setDataFieldInfo(String fieldID, int fieldIndex, ExpressionField df) {
		mFieldIndexMap.put(fieldID, fieldIndex);
		mExpressionFieldMap.put(fieldID, df);
	}

	/**
	 * Binds each variable the formula uses; a variable with no registered field is passed to
	 * bindDataField as null.
	 */
	public void bindExpressionField(ExpressionHandler eh) throws FormulaException {
		Set<String> exprVars = eh.getUsedVariables();
		for (String var : exprVars) {
			ExpressionField df = mExpressionFieldMap.get(var);
			eh.bindDataField(df);
		}
	}


    /**
     * Works on a bare Expression through its evaluation context, which must be an
     * EvaluationContextImpl or the cast throws ClassCastException.
     */
    public void bindExpressionField(Expression expr) throws FormulaException {
        EvaluationContextImpl ec = (EvaluationContextImpl)expr.getEvaluationContext();
        Set<String> exprVars = ec.getUsedFields();
        for (String var : exprVars) {
                ExpressionField df = mExpressionFieldMap.get(var);
                ec.bindDataField(df);
        }
    }

    /**
     * Exercise the filter criteria to return the record indices that have met the criteria.
     * @return the list of indices
     */
    public List<Integer> filterData() {
        // Result holds record indices in ascending order, since records are tested from 0 up.
        List<Integer> filteredIndices = new ArrayList<Integer>();
        int recordCount = mDataStore.getRecordCount();
        ExpressionHandler filter = mComponentModel.getFilterExpression();

        // TOPN and BOTTOMN filters are not evaluated per record here.
        if (filter != null && !filter.isTOPN() && !filter.isBOTTOMN()) {

            for(int i=0;i<recordCount;i++ ) {
                try {
                    boolean success = filter.filterAt(i);
                    if (success) {
                        filteredIndices.add(i);

                    }
                }  catch (FormulaException e) {
                    // A record whose filter evaluation throws is printed and left out of the
                    // result.
                    e.printStackTrace();
                }
            }
        }

        // Returns null when there is no per-record filter, so "no filtering" stays distinct from a
        // filter that rejects every record (an empty list).
        return (filter != null && !filter.isTOPN() && !filter.isBOTTOMN()) ? filteredIndices : null;
    }

    /**
     * Calculate all the summaries and values from the loaded data so that it's ready to be rendered
     */
    private void createComponentView() throws DataQueryException, FormulaException {
            // The view must exist before createSummaryView, which asks it for the repeatable field
            // IDs at each level.
            mComponentView = new ComponentView(this);
            Set<ExpressionHandler> ehs = mComponentModel.getAllExpressions();
            //Populate bindings for defined expressions and extract indices that meet the filter criteria
            for (ExpressionHandler eh : ehs) {
                    // All formulas, including filters and group filters, are bound before
                    // filterData, because filterAt and group-filter evaluation read the bound
                    // fields; a failure names the variable and aborts.
                    Set<String> exprVars = eh.getUsedVariables();
                    for (String var : exprVars) {
                            ExpressionField df = mExpressionFieldMap.get(var);
                            try {
                                    eh.bindDataField(df);
                            } catch (FormulaException e) {
                                    String err = "Expression binding failed for " + var + ". \n ";
                                    throw new DataQueryException(err,e);
                            }
                    }
            }
            //Get the filtered indices which will be processed in the ComponentView
            List<Integer> indices = filterData();
            //Each Summary needs the sequence of fields ordered from root to leaf
            List<String> fieldSequence = (mRowLevelCount > 0) ? new ArrayList<String>(mComponentModel.getRowFieldIDs()) : new ArrayList<String>();
            //ComponentView is organized around the largest hierarchy of fields.  The number of groups at each
            //level should be equivalent to the set of fields at each level.
            int numGroups = fieldSequence.size();
            //Create the summary tree hierarchy with aggregations
            try {
                    // The root has ID "" and level 0, and its depth equals the number of row
                    // fields; with no row fields the depth is 0 and the root has no composite
                    // children.
                    mSummary = createSummaryView("",fieldSequence, 0, numGroups, indices);
            } catch (XDODmsException e) {
                    String err = "Failed in createSummaryView() for the root.";
                    throw new DataQueryException(err, e);
            }
            //Sort the summary with provided sort sequence and direction
            Summary.sortSummaryView(mSummary, mComponentModel, false);
            // createSummaryView always returns a CompositeSummary, so the cast holds; the column
            // hierarchy hangs under the root as a subview and is sorted on its own.
            Summary columnView = ((CompositeSummary)mSummary).getSubview();
            if (columnView != null) {
                Summary.sortSummaryView(columnView, mComponentModel, false);
            }
            mComponentView.setGlobalSummary(mSummary);
            // Accessors are initialized only after the global summary is set, since they read from
            // it.
            mComponentView.initializeAccessors();
            //Utilize accessor code to evaluate and render aggregate values
            mDatumAccessors = new ArrayList<Accessor>();
            List<Integer> rins = getGroupRowIndices();
            List<Integer> cins = getGroupColumnIndices();
            // Counts are at least 1, so a grid with no row or column groups still gets one
            // accessor at index 0. Example: 3 row groups and no column groups give 3 accessors, at
            // (r, 0).
            int rcnt = rins != null && rins.size() != 0 ? rins.size() : 1;
            int ccnt = cins != null && cins.size() != 0 ? cins.size() : 1;

            //Create accessors
            Iterator<Integer> iIter = rins.iterator();
            // Row-major: the accessor for row position i and column position j lands at index i *
            // ccnt + j in mDatumAccessors.
            for (int i=0; i< rcnt; i++) {
                int rowIdx = iIter.hasNext() ? iIter.next() : 0;
                Iterator<Integer> jIter = cins.iterator();
                for (int j=0; j< ccnt; j++) {
                    int colIdx = jIter.hasNext() ? jIter.next() : 0;
                    Accessor acc = BaseDataGrid.createAccessor(rowIdx, colIdx, this);
                    mDatumAccessors.add(acc);
                }
            }

            // Driven by mSortSequence from the constructor; mRows is built either way.
            boolean hasDataSort = hasDataSort();
            initAccessorRows();
            if (hasDataSort) {
                // Rows are ordered by Row's own comparison, and the row and column display orders
                // are then read off the sorted rows.
                Collections.sort(mRows);
                setUpdatedRowIndices(makeIndices(true));
                setUpdatedColumnIndices(makeIndices(false));
            } else {
                // Without a data sort, the display order is the group order of the sorted summary
                // view.
                setUpdatedRowIndices(getGroupRowIndices());
                setUpdatedColumnIndices(getGroupColumnIndices());
            }
            //Compute running aggregates, analytic functions, etc post filter and sort
            evaluateAnalyticFunctions();
            //Set ranks on column heirarchy for easy sorting
            mComponentView.orderByRank(mUpdatedColumnIndices, false);
            //Set ranks on row heirarchy for easy sorting
            mComponentView.orderByRank(mUpdatedRowIndices, true);
            //Render the data into a json tree-based data structure that can be queried more easily
            mComponentView.initializeData();

    }

    /**
     * Lazy and built once: later calls keep the existing list, and accessors with null data get no
     * Row.
     */
    private void initAccessorRows() {
        if (mRows == null) {
            mRows = new ArrayList<Row>();
            for (Accessor acc : mDatumAccessors) {
                if (!acc.isNullData()) mRows.add(new BaseDataGrid.RowImpl(acc));
            }
        }
    }

    /**
     * Replaces the sort settings, re-sorts the cached rows in place and recomputes both display
     * orders; it needs mDatumAccessors, so it is valid only after construction.
     */
    public void sortAccessorRows(int[] sortSequence, int[] sortDirection) {
        initAccessorRows();
        setSortSequence(sortSequence);
        setSortDirection(sortDirection);
        Collections.sort(mRows);
        setUpdatedRowIndices(makeIndices(true));
        setUpdatedColumnIndices(makeIndices(false));
    }

    /**
     * Builds fresh accessors in row-major order over the display order rather than the group
     * order, and skips any null accessor.
     */
    public List<Accessor> getUpdatedDatumAccessors() {
        List<Integer> rins = getUpdatedRowIndices();
        List<Integer> cins = getUpdatedColumnIndices();
        List<Accessor> accs = new ArrayList<Accessor>();
        int rcnt = rins != null && rins.size() != 0 ? rins.size() : 1;
        int ccnt = cins != null && cins.size() != 0 ? cins.size() : 1;

        //Create accessors
        Iterator<Integer> iIter = rins.iterator();
        for (int i=0; i< rcnt; i++) {
            int rowIdx = iIter.hasNext() ? iIter.next() : 0;
            Iterator<Integer> jIter = cins.iterator();
            for (int j=0; j< ccnt; j++) {
                int colIdx = jIter.hasNext() ? jIter.next() : 0;
                Accessor acc = BaseDataGrid.createAccessor(rowIdx, colIdx, this);
                if (acc != null) accs.add(acc);
            }
        }
        return accs;
    }

    /**
     * Distinct indices in first-seen order over the sorted rows; the TreeSet only tracks
     * membership. Example: rows whose row indices are 2, 0, 2, 1 give [2, 0, 1].
     */
    private List<Integer> makeIndices(boolean isRow) {
        List<Integer> indices = new ArrayList<Integer>();
        Set<Integer> exists = new TreeSet<Integer>();
        for (Row r : mRows) {
                int idx = isRow ? r.getAccessor().getRowIndex() : r.getAccessor().getColumnIndex();
            boolean success = exists.add(idx);
            if (success) indices.add(idx);
        }
        return indices;
    }

    /**
     * Recursive: each call aggregates its records, splits them by the level's row field into child
     * composites down to depth, and attaches simple summaries for the column side or the leaf.
     */
    CompositeSummary createSummaryView(Object viewID, List<String> fieldSequence, int level, int depth, List<Integer> indices) throws XDODmsException, FormulaException {
        String lvlField = null;
        if (mRowLevelCount > 0) {
            // Past the last row field the level has no field, as on the leaf call where level
            // equals depth.
            lvlField = (level < fieldSequence.size()) ? fieldSequence.get(level) : null;
        }

        CompositeSummary summaryView = new CompositeSummary(this, viewID, lvlField, indices, level);
        //Iterate over the indices and populate the summary with aggregation data
        summaryView.runAggregation(indices, fieldSequence);

        if (level < depth && mRowLevelCount > 0) {
            String fldID = summaryView.getFieldID();
            // The split uses the field's grouping of the given record indices: one entry per
            // value, mapped to the indices holding it.
            ExpressionField df = mExpressionFieldMap.get(fldID);
            if (df == null) {
                    String errMsg = "Dataset doesn't contain this path: " + fldID;
                    sLog.severe(errMsg);
                    throw new XDODmsException(errMsg);
            }
            //Examine the data field to extract the one-to-many lovs to traverse through
            Map<Object, List<Integer>> subViewIndicesMap = df.getLOVsSubIndicesMap(indices);
            for (Map.Entry<Object, List<Integer>>ent : subViewIndicesMap.entrySet()) {
                    Object subView = ent.getKey();
                    List<Integer> subIndices = ent.getValue();
                    // An empty list means no level has a group filter; otherwise it has one entry
                    // per row level, so get(level) is in range for every level below depth.
                    ExpressionHandler eh = mRowGroupFilter.isEmpty() ? null : mRowGroupFilter.get(level);
                    if (eh != null) {
                        try {
                            Object val = eh.evaluateOver(subIndices);
                            // A group whose filter evaluates to false is dropped with its whole
                            // subtree; if evaluation throws, the error is printed and the group is
                            // kept.
                            if  (!((Boolean)val) ) {
                                continue;
                            }
                        } catch (FormulaException e) {
                            e.printStackTrace();
                        }
                    }
                    CompositeSummary ts = createSummaryView(subView, fieldSequence, level + 1, depth, subIndices);
                    summaryView.addChild(ts);
            }
        }

        //Simples are positioned one level deeper than their grouping levels
        if (level <= depth) { //positioned at each level in the case of cross tabs
            //Create leaf aggregate levels based on the failure of the level to be less than the hierarchy depth
            List<String> repFlds = mComponentView.getRepeatableFieldIDsAtLevel(level);
            // The repeatable fields at this level drive the simple-summary hierarchy; none yields
            // an empty sequence.
            List<String> subviewSequence = repFlds != null ? new ArrayList<String>(repFlds) : new ArrayList<String>();
            int subviewDepth = summaryView.getSubviewDepth();
            //Create simple summary

            SimpleSummary subView = null;
            // With column levels, or above the leaf row level, a simple hierarchy is built over
            // the repeatable fields. At the leaf with no column levels, the composite's own values
            // are reused. Example: with 2 row levels and no columns, levels 0 and 1 build
            // hierarchies and level 2 reuses its values.
            if (mColLevelCount > 0 || level < depth) {
                    subView = createSimpleSummary(viewID, subviewSequence, level, subviewDepth, indices, level > 0);
            } else {  //At the last level, attach the simple summary as a direct reference without a 'simple' level in between
                    subView = createSimpleSummary(summaryView, indices);
            }

                if (subView != null) {
                    summaryView.addSimpleSummary(subView);
            }

        }
        //Measures recorded will be in the simples
        return summaryView;
    }

    /**
     * Builds no hierarchy and runs no aggregation: it has ID "", no field, the summary's level,
     * and takes the summary's aggregate values directly.
     */
    SimpleSummary createSimpleSummary(Summary summary, List<Integer> indices) throws XDODmsException {
        Object viewID="";
        int level = summary.getLevel();
        SimpleSummary summaryView = new SimpleSummary(this, viewID, null, indices, level);
        summaryView.setAggregateValues(summary.getAggregateValues());
        return summaryView;
    }
    /**
     * Same splitting as createSummaryView but with no group filter, so every value of the field
     * becomes a child.
     */
    SimpleSummary createSimpleSummary(Object viewID, List<String> fieldSequence, int level, int depth, List<Integer> indices, boolean isComposite) throws FormulaException, XDODmsException {
        String simpleSummaryField = null;
        // A null sequence, or a level beyond it, leaves the summary without a field.
        if (fieldSequence != null && level < fieldSequence.size()) {
                simpleSummaryField = fieldSequence.get(level);
        }
        SimpleSummary summaryView = new SimpleSummary(this, viewID, simpleSummaryField, indices, level);
        //Iterate over the indices and populate the summary with aggregation data
        summaryView.runAggregation(indices, fieldSequence);

        // The depth is the composite's subview depth, not the row depth.
        if (level < depth) {
            String fldID = summaryView.getFieldID();
            ExpressionField df = mExpressionFieldMap.get(fldID);
            if (df == null) {
                    String errMsg = "Dataset doesn't contain this path: " + fldID;
                    sLog.severe(errMsg);
                    throw new XDODmsException(errMsg);
            }
            //Examine the data field to extract the one-to-many lovs to traverse through
            Map<Object, List<Integer>> subViewIndicesMap = df.getLOVsSubIndicesMap(indices);
            for (Map.Entry<Object, List<Integer>>ent : subViewIndicesMap.entrySet()) {
                    Object subView = ent.getKey();
                    List<Integer> subIndices = ent.getValue();
                    SimpleSummary ts = createSimpleSummary(subView, fieldSequence, level + 1, depth, subIndices, isComposite);
                    summaryView.addChild(ts);
            }
        }

        return summaryView;
    }

    public void setDebugMode(boolean isDebugMode) {
        mComponentView.setDebugMode(isDebugMode);
    }
    public boolean isDebugMode() {
        return mComponentView.isDebugMode();
    }
    /*
     * Return the row tree representation for this data ready for serialization
     */
    public TreeNode<DataQueryResponse.Selection.Field> getRows() {
        return mComponentView.getRowTreeRoot();
    }

    /*
     * Return the column tree representation for this data ready for serialization
     */
    public TreeNode<DataQueryResponse.Selection.Field> getColumns() {
        return mComponentView.getColumnTreeRoot();
    }

    /*
     * Return the data for the intersection of these rows and columns.   If these are Summary objects, they must match the
     * rows and columns generated from this ComponentView
     */
    public List<Object> getData(Summary rowSummary, Summary colSummary) throws DataQueryException {
        return mComponentView.getData(rowSummary, colSummary);
    }
    TreeNode<DataQueryResponse.Selection.Field> getRowTreeRoot() {
        return mComponentView.getRowTreeRoot();
    }
    TreeNode<DataQueryResponse.Selection.Field> getColumnTreeRoot() {
        return mComponentView.getColumnTreeRoot();
    }

    public String toJson() {
            return mComponentView.toJson();
    }
    public void printJsonData() {
            mComponentView.printJsonData();
    }

    //BEGIN DataGrid INTERFACE IMPLEMENTATION METHODS

    @Override
    public List<String> getRowHeaders() {
        return mComponentModel.getRowHeaders();
    }
    @Override
    public List<String> getColumnHeaders() {
        return mComponentModel.getColumnHeaders();
    }
    @Override
    public List<String> getDatumHeaders() {
        return mComponentModel.getDatumHeaders();
    }

    @Override
    public int getRowLevelCount() {
        return mRowLevelCount;
    }

    @Override
    public int getColumnLevelCount() {
        return mColLevelCount;
    }

    @Override
    public int getRowCount() {
        return mComponentView.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return mComponentView.getColumnCount();
    }

    @Override
    public int getDatumCount() {
        return mDatumCount;
    }

    @Override
    public Object getValue(int rowIndex, int columnIndex, int datumIndex) throws FormulaException {
        return mComponentView.getValue(rowIndex, columnIndex, datumIndex);
    }

    @Override
    public void setValue(int rowIndex, int columnIndex, int datumIndex, Object val) throws FormulaException {
        mComponentView.setValue(rowIndex, columnIndex, datumIndex, val);
    }

        @Override
        public List<Integer> getDetailedRowIndices(int groupRowIndex) {
                return mComponentView.getDetailedRowIndices(groupRowIndex);
        }

    @Override
    public Group getStartGroupAtLevel(int level) {
        return mComponentView.getStartGroupAtLevel(level);
    }

    @Override
    public List<Integer> getGroupRowIndices() {
        return mComponentView.getGroupRowIndices();
    }

    @Override
    public List<Integer> getUpdatedRowIndices() {
        return mUpdatedRowIndices;
    }

    @Override
    public void setUpdatedRowIndices(List<Integer> indices) {
        mUpdatedRowIndices = indices;
    }
    @Override
    public List<Integer> getUpdatedColumnIndices() {
        return mUpdatedColumnIndices;
    }

    @Override
    public void setUpdatedColumnIndices(List<Integer> indices) {
        mUpdatedColumnIndices = indices;
    }

    @Override
    public List<Integer> getGroupColumnIndices() {
        return mComponentView.getGroupColumnIndices();
    }

    @Override
    public String getRowLabels(int rowIndex) {
        return mComponentView.getRowLabels(rowIndex);
    }

    @Override
    public String getColumnLabels(int columnIndex) {
        return mComponentView.getColumnLabels(columnIndex);
    }

    @Override
    public int[] getSortSequence() {
        return mSortSequence;
    }

    @Override
    public int[] getSortDirection() {
        return mSortDirection;
    }

    @Override
    public void setSortSequence(int[] sortSequence) {
        mSortSequence = sortSequence;
    }

    @Override
    public void setSortDirection(int[] sortDirection) {
        mSortDirection = sortDirection;
    }

    @Override
    public List<Object> getData(int rowIndex, int columnIndex) {
        // A DataQueryException is printed and null is returned instead.
        try {
            return mComponentView.getData(rowIndex, columnIndex);
        } catch (DataQueryException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<Object> getRowLabelValues(int rowIndex) {
        return mComponentView.getRowLabelValues(rowIndex);
    }

    @Override
    public List<Object> getColumnLabelValues(int columnIndex) {
        return mComponentView.getColumnLabelValues(columnIndex);
    }

    @Override
    public boolean hasDataSort() {
        // True when at least one datum has a sort priority, or after setSortSequence installs a
        // non-empty sequence.
        return mSortSequence!=null && mSortSequence.length > 0;
    }

    @Override
    public List<Accessor> getDatumAccessors() {
        return mDatumAccessors;
    }

    /**
     * Builds new rows from accessors in display order on every call, separate from the cached
     * mRows.
     */
    @Override
    public List<Row> getTableRows() {
        List<Row> rows = new ArrayList<Row>();
        List<Accessor> accs = getUpdatedDatumAccessors();
        for (Accessor acc : accs) {
            if (!acc.isNullData()) rows.add(new BaseDataGrid.RowImpl(acc));
        }
        return rows;
    }

    public String getColumnFieldType(int columnLevel) {
        return mComponentModel.getColumnFieldType(columnLevel);
    }
    public String getRowFieldType(int rowLevel) {
        return mComponentModel.getRowFieldType(rowLevel);
    }

    public DataQueryRequest getDataQueryRequest() {
        return mComponentModel.getDataQueryRequest();
    }

    /**
     * Evaluate running aggregates, analytical functions, etc
     * @return the table data grid the expressions were evaluated against
     */
    public BaseDataGrid evaluateAnalyticFunctions() {
        // The table grid wraps this presenter; the cast to BaseDataGrid is the same object and is
        // what gets returned.
        TableDataGrid tdg = (TableDataGrid) BaseDataGrid.createTableDataGrid(this);
        BaseDataGrid bg = (BaseDataGrid)tdg;
        //Evaluate running aggregates at table level and set results on that
        //level for each intersection

        List<ExpressionHandler> datumEpxressions = mComponentModel.getExpressionsAt(mRowLevelCount + mColLevelCount);
        if (datumEpxressions != null) {
            // The level just past all row and column levels holds the datum formulas, and k is
            // each datum's index in the grid.
            for (int k=0;k<datumEpxressions.size();k++) {
                ExpressionHandler raeh = datumEpxressions.get(k);

                //Running Aggregate or Analytic Function
                if (raeh.isRunningAggregate() || raeh.getExpression().isAnalytic()) {
                    try {
                        raeh.bindDataGrid((BaseDataGrid)tdg, k);
                        // Evaluation over null runs across the whole bound grid rather than a
                        // record subset.
                        raeh.evaluateOver(null);
                    } catch (FormulaException e) {
                        // A failure is only logged, and the loop goes on with the remaining
                        // datums.
                        sLog.severe("Failed to evaluate running aggregates or analytical functions.");
                    }
                }
            }
        }

        return bg;

    }

}

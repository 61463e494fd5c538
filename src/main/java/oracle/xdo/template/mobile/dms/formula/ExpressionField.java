/*
 * Presents one column of an ExpressionDataSet as a sortable, groupable DataField, read either
 * directly or by evaluating an Expression for each row. calculateValues, fillValues and
 * setTableGrid store per-row results in mValues and, for analytic or running aggregate
 * expressions, build a BaseDataGrid.TableGridImpl. getValue reads the grid first, then mValues,
 * then the data set; rows past the data set's record count live in mExtendedValues.
 * compareRecords, getLOVsSubIndicesMap and getListOfValues all read through these accessors,
 * honoring mSortDirection and bNullsOrderFirst.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import oracle.xdo.template.mobile.dms.formula.ExpressionContext.DATA_TYPE;
import oracle.xdo.template.mobile.dms.formula.Token.TYPE;
import oracle.xdo.template.mobile.dms.formula.impl.AnalyticFunctionExpression;
import oracle.xdo.template.mobile.dms.formula.impl.DateOperator;
import oracle.xdo.template.mobile.dms.formula.impl.EvaluationContextImpl;
import oracle.xdo.template.mobile.dms.formula.impl.ExpressionHandlerImpl;
import oracle.xdo.template.mobile.dms.formula.impl.RunningAggregateExpression;

public class ExpressionField implements DataField {

    /**
     * When set, getValue reads row values from column 0 of this grid instead of mValues.
     */
    BaseDataGrid.TableGridImpl mTableGridImpl = null;
    Expression                 mExpression = null;

    String                      mFieldID = "";
    /**
     * Column index passed to every mDataSet read; stays 0 unless setFieldIndex is called.
     */
    int                         mFieldIndex = 0;

    ExpressionDataSet           mDataSet = null;
    /**
     * 1 for ascending, -1 after setDescendingOrder; compareRecords multiplies its value comparison
     * by this, but not its null ordering.
     */
    int                         mSortDirection = 1;
    /**
     * True when the ID starts with '/'; isExpression returns the opposite.
     */
    boolean                     bIsSimple = true;
    boolean                     bNullsOrderFirst = false;
    DATA_TYPE                   mType = DATA_TYPE.TEXT;

    /**
     * Token type of the bound expression; null until calculateValues or fillValues sees one, so
     * isAnalyticFunction is false before then.
     */
    TYPE mTokenType = null;
    private List<Object> mValues = null;
    private int mRowCount = 0;
    /**
     * Values for rows at or past mRowCount, stored at index row - mRowCount.
     */
    List<Object> mExtendedValues = new ArrayList<Object>();
    SimpleDateFormat mSimpleDateFormat = null;

    /**
     * fieldID must be non-empty, since charAt(0) throws StringIndexOutOfBoundsException on an
     * empty string; the type comes from the data set's field lookup.
     */
    public ExpressionField(final String fieldID, ExpressionDataSet dataSet) {
        super();

        mType = dataSet.getDataFieldType(fieldID);
        mFieldID = fieldID;
        mDataSet = dataSet;
        bIsSimple = (fieldID.charAt(0) == '/');
        mRowCount = mDataSet.getRecordCount();
    }

    public ExpressionField(final String fieldID, ExpressionDataSet dataSet, final DATA_TYPE dataType) {
        super();
        mType = dataType;
        mFieldID = fieldID;
        mDataSet = dataSet;
        bIsSimple = (fieldID.charAt(0) == '/');
        mRowCount = mDataSet.getRecordCount();
    }

    /**
     * @param bNullsOrderFirst the bNullsOrderFirst to set
     */
    public void setNullsOrderFirst(boolean bNullsOrderFirst) {
        this.bNullsOrderFirst = bNullsOrderFirst;
    }

    /**
     * Parses with the configured date format, falling back to xsd:dateTime parsing.
     */
    public Date parseDate(String dateString) {
        if(mSimpleDateFormat != null) {
            try {
                return mSimpleDateFormat.parse(dateString);
            } catch (ParseException e) {
                // A string the configured pattern cannot parse is retried as xsd:dateTime;
                // DatatypeConverter throws IllegalArgumentException for text that is not valid
                // xsd:dateTime, and that is not caught here.
                return parseXsdDate(dateString);
            }
        }
        return parseXsdDate(dateString);
    }

    public String formatDate(Date dt) {
        if(mSimpleDateFormat != null) {
            return mSimpleDateFormat.format(dt);
        }
        return "";
    }

    private Date parseXsdDate(String xsdDateString) {
        Calendar cal = DatatypeConverter.parseDateTime(xsdDateString);
        if(cal != null) {
            return cal.getTime();
        }
        return null;
    }

    public boolean hasDateFormat() {
        return (mSimpleDateFormat != null);
    }

    public void setSimpleDateFormat(String formatString) {
        // The pattern is applied with the JVM default locale and time zone, not those from
        // ExpressionContext.
        mSimpleDateFormat = new SimpleDateFormat(formatString);
    }

    public SimpleDateFormat getDateFormat() {
        return mSimpleDateFormat;
    }

    /**
     * Evaluates an analytic expression once per row into mValues, then builds a grid over this
     * field and binds the expression to it with index 0.
     */
    public void calculateValues(AnalyticFunctionExpression expression) {

        mExpression = expression;

        if(mExpression.getTokenType() != null) {

            mTokenType = mExpression.getTokenType();

            if(mTokenType == TYPE.WIDTH_BUCKET || mTokenType == TYPE.BUCKET) {

                Expression childArg = mExpression.getChildExpressionAt(0);
                DATA_TYPE argType = childArg.getDataType();
                // WIDTH_BUCKET results are INTEGER; BUCKET takes the data type of its first
                // argument.
                if(mTokenType == TYPE.WIDTH_BUCKET || mTokenType == TYPE.NTILE) {
                    mType = DATA_TYPE.INTEGER;
                } else {
                    mType = argType;
                }

                // When the bucketed argument is DATEVALUE(value, format), the format argument is
                // evaluated and the same pattern is given to the inner DateOperator and to this
                // field, so parseDate and formatDate agree with it.
                if(argType == DATA_TYPE.DATE && childArg.getTokenType() == TYPE.DATEVALUE && childArg.getChildExpressions().size() > 1) {
                    Expression formatExpr = childArg.getChildExpressionAt(1);
                    try {
                        formatExpr.evaluate();
                    } catch (FormulaException e) {
                        e.printStackTrace();
                    }
                    String  formatStr = (String) formatExpr.getValue();
                    Expression expr0 = childArg.getChildExpressionAt(0);
                    if(expr0 instanceof DateOperator) {
                        ((DateOperator)expr0).setSimpleDateFormat(formatStr);
                        mSimpleDateFormat = new SimpleDateFormat(formatStr);
                    }
                }
            }
        }

        mValues = new ArrayList<Object>();

        for(int i = 0; i < mRowCount; i++) {
            try {
                // A blank source cell stores null without evaluating the expression.
                boolean isBlank = mDataSet.isEmptyOrNull(i, mFieldIndex);
                if(isBlank) {
                    mValues.add(null);
                    continue;
                }

                List<Expression> subExprs = mExpression.getChildExpressions();
                if(subExprs != null && subExprs.size() > 0) {
                    EvaluationContext ectx = mExpression.getEvaluationContext();
                    // Positions the context's field variables on row i before evaluation; an
                    // expression with no children, or a terminal DateOperator, is not evaluated
                    // and its current value is stored as is.
                    ectx.bindFieldVariablesAt(i);
                    if(mExpression.isTerminal() && (mExpression instanceof DateOperator)) {
                        ;
                    } else {
                        mExpression.evaluate();
                    }
                }

                Object val = mExpression.getValue();
                mValues.add(val);

            } catch (FormulaException e) {
                e.printStackTrace();
            }

        }

        // Always true here, since the parameter is typed AnalyticFunctionExpression and a null one
        // would already have failed above; once the grid exists getValue reads it rather than
        // mValues.
        if(mExpression instanceof AnalyticFunctionExpression) {
            mTableGridImpl = new BaseDataGrid.TableGridImpl(this, mExpression.getTokenType());
            ((AnalyticFunctionExpression)mExpression).bindDataGrid(mTableGridImpl, 0);
        }
    }

    /**
     * 
     * @param expressionHandler
     */
    public void fillValues(ExpressionHandler expressionHandler) {

        // Registers this field with the handler, which must be an ExpressionHandlerImpl or the
        // cast throws ClassCastException; row values then come from the handler's getValue.
        mExpression = expressionHandler.getExpression();
        ((ExpressionHandlerImpl)expressionHandler).setExpressionField(this);

        if(mExpression.getTokenType() != null) {

            mTokenType = mExpression.getTokenType();

            if(mTokenType == TYPE.WIDTH_BUCKET || mTokenType == TYPE.BUCKET) {

                Expression childArg = mExpression.getChildExpressionAt(0);
                DATA_TYPE argType = childArg.getDataType();
                if(mTokenType == TYPE.WIDTH_BUCKET) {
                    mType = DATA_TYPE.INTEGER;
                } else {
                    mType = argType;
                }

                if(argType == DATA_TYPE.DATE && childArg.getTokenType() == TYPE.DATEVALUE && childArg.getChildExpressions().size() > 1) {
                    Expression formatExpr = childArg.getChildExpressionAt(1);
                    try {
                        formatExpr.evaluate();
                    } catch (FormulaException e) {
                        e.printStackTrace();
                    }
                    String  formatStr = (String) formatExpr.getValue();
                    Expression expr0 = childArg.getChildExpressionAt(0);
                    if(expr0 instanceof DateOperator) {
                        ((DateOperator)expr0).setSimpleDateFormat(formatStr);
                        mSimpleDateFormat = new SimpleDateFormat(formatStr);
                    }
                }
            }
        }

        // For ROWID no values are stored; with mValues and the grid still null, getValue answers
        // row + 1, so row 0 gives 1.
        if(TYPE.ROWID == mTokenType) { return; }

        mValues = new ArrayList<Object>();

        for(int i = 0; i < mRowCount; i++) {
            try {

                boolean isBlank = mDataSet.isEmptyOrNull(i, mFieldIndex);
                if(isBlank) {
                    mValues.add(null);
                    continue;
                }

                Object val = expressionHandler.getValue(i);
                mValues.add(val);
            } catch (FormulaException e) {
                // A failed row stores null so later values keep their row positions.
                e.printStackTrace();
                mValues.add(null);
            }
        }

        // Takes the handler's null ordering so compareRecords and getListOfValues place nulls the
        // same way.
        bNullsOrderFirst = expressionHandler.isNullsOrderFirst();

        if(mExpression instanceof AnalyticFunctionExpression) {
            // An analytic grid is created but not bound here, bindAnalyticTableGrid binds it per
            // group; a running aggregate grid is bound with index 0 and initRows is called at
            // once.
            mTableGridImpl = new BaseDataGrid.TableGridImpl(this, mExpression.getTokenType());
        } else if(mExpression instanceof RunningAggregateExpression) {
            mTableGridImpl = new BaseDataGrid.TableGridImpl(this, mExpression.getTokenType());
            ((RunningAggregateExpression)mExpression).bindDataGrid(mTableGridImpl, 0);
            mTableGridImpl.initRows(null);
        }
    }

    public BaseDataGrid.TableGridImpl getTableGrid() {
        return mTableGridImpl;
    }

    /**
     * Evaluates the expression's first child once per row into mValues, then builds a grid from
     * them and binds the expression to it.
     */
    public void setTableGrid(final Expression expr) {

        mExpression = expr;

        List<Expression> subs = expr.getChildExpressions();
        if(mRowCount > 0) {
            mValues = new ArrayList<Object>();
        }

        EvaluationContext ectx = mExpression.getEvaluationContext();
        for(int i = 0; i < mRowCount; i++) {

            ectx.bindFieldVariablesAt(i);
            // Only analytic expressions add row values; expr must be an AnalyticFunctionExpression
            // for the bind below, or it throws ClassCastException.
            if(mExpression.isAnalytic()) {
                Expression sub = subs.get(0);
                try {
                    sub.evaluate();
                } catch (FormulaException e) {
                    e.printStackTrace();
                }
                Object val = sub.getValue();
                mValues.add(val);
            }
        }

        mTableGridImpl = new BaseDataGrid.TableGridImpl(this, mExpression.getTokenType());
        ((AnalyticFunctionExpression)mExpression).bindDataGrid(mTableGridImpl, 0);
    }

    /**
     * Decided by mTokenType alone, so it reflects the last expression passed to calculateValues or
     * fillValues.
     */
    public boolean isAnalyticFunction() {
        boolean isAnalytic = (mTokenType == TYPE.RANK
                || mTokenType == TYPE.PERCENT_RANK
                || mTokenType == TYPE.NTILE
                || mTokenType == TYPE.BUCKET
                || mTokenType == TYPE.WIDTH_BUCKET);
        return isAnalytic;
    }

    /**
     * Restricts the grid to one group's row indices and rebinds the analytic expression at
     * datumIndex; a grid must already exist from calculateValues, fillValues or setTableGrid.
     */
    public void bindAnalyticTableGrid(List<Integer> indices, int datumIndex){
        mTableGridImpl.setCurrentGroupIndices(indices);
        ((AnalyticFunctionExpression)mExpression).bindDataGrid(mTableGridImpl, datumIndex);
    }

    public boolean isNullsOrderFirst() {
        return bNullsOrderFirst;
    }

    @Override public String getFieldID() {
        return mFieldID;
    }

    @Override public int size() {
        return mRowCount + mExtendedValues.size();
    }

    public boolean isSimple() {
        return bIsSimple;
    }

    public List<Object> getGridValuesAt(int row) {
        return mTableGridImpl.getGridValues().get(row);
    }

    /**
     * Rows below mRowCount overwrite column 0 of their grid row, which needs a grid; later rows go
     * into mExtendedValues at row - mRowCount, and List.add requires that index be no larger than
     * the current count, so with 10 records row 10 must be set before row 11.
     */
    public void setValue(int row, Object val) {
        if(row < mRowCount) {
            List<Object> vals = mTableGridImpl.getGridValues().get(row);
            if(vals != null) {
                vals.set(0, val);
            }
        } else {
            mExtendedValues.add(row - mRowCount, val);
        }
    }

    /**
     * Reads the grid when present, else mValues, else the data set cell converted by mType; only
     * the grid path serves rows past mRowCount from mExtendedValues.
     */
    @Override public Object getValue(int row) {
        if(mTableGridImpl != null) {
            if(row < mRowCount) {
                List<Object> gvaluas = mTableGridImpl.getGridValues().get(row);
                return gvaluas.get(0);
            } else {
                return mExtendedValues.get(row - mRowCount);
            }
        } else if (mValues != null) {
            return mValues.get(row);
        } else {
            if(TYPE.ROWID == mTokenType) { return row + 1; }

            if(mType != null) {
                boolean isBlank = false;
                try {
                    isBlank = mDataSet.isEmptyOrNull(row, mFieldIndex);
                    // Blank cells return null here for every type but TEXT and DOUBLE, which fall
                    // through to an empty string and the Double.MIN_VALUE marker; LONG and INTEGER
                    // reach their MIN_VALUE markers only when the emptiness check itself threw.
                    if(isBlank && (mType != DATA_TYPE.TEXT) && (mType != DATA_TYPE.DOUBLE)) {
                        return null;
                    }
                } catch (Exception ex) {
                    // An exception from the emptiness check is treated as a blank cell.
                    isBlank = true;
                }

                // blank numeric cells map to the MIN_VALUE null markers
                switch(mType){

                    case DATE:
                        Object  v = null;
                        if(!isBlank)
                        {
                            v = mDataSet.getDate(row, mFieldIndex);
                            // A date cell that does not yield a Date is returned as its string
                            // instead.
                            if(v == null)
                            {
                              v = mDataSet.getString(row, mFieldIndex);
                            }
                        }

                        return v;
                    case DOUBLE:
                        return (isBlank) ? Double.MIN_VALUE : mDataSet.getDoubleValue(row, mFieldIndex);
                    case LONG:
                        return (isBlank) ? Long.MIN_VALUE : mDataSet.getLongValue(row, mFieldIndex);
                    case INTEGER:
                        return (isBlank) ? Integer.MIN_VALUE : mDataSet.getIntValue(row, mFieldIndex);
                    case TEXT:
                    // BOOLEAN, NUMBER, GENERIC and ROWSET fields are also read as strings, with
                    // null turned into an empty string.
                    default:
                        Object obj = (isBlank) ? "" : mDataSet.getString(row, mFieldIndex);
                        if(obj == null)
                            obj = "";
                        return obj;
                }
            }
        }
        return null;
    }


    /**
     * Nulls sort last by default and first when bNullsOrderFirst is set, whatever the sort
     * direction; values follow the sort direction. Mixed types return 0.
     */
    @Override public int compareRecords(int firstIndex, int secondIndex) {
        Object lhs = getValue(firstIndex);
        Object rhs = getValue(secondIndex);

        if(lhs == rhs)
          return 0;
        else if(lhs == null)
          return (bNullsOrderFirst) ? -1 : 1;

        else if(rhs == null)
          return (bNullsOrderFirst) ? 1 : -1;

        int ret = 0;
        // Only lhs is type-checked before the casts; e.g. lhs 5L and rhs Double.MIN_VALUE compare
        // 5 against negative infinity, giving 1, and -1 once descending.
        if(lhs instanceof Number) {
            // the blank marker Double.MIN_VALUE sorts below every number
            double dlhs = lhs.equals(Double.MIN_VALUE) ? Double.NEGATIVE_INFINITY : ((Number)lhs).doubleValue();
            double drhs = rhs.equals(Double.MIN_VALUE) ? Double.NEGATIVE_INFINITY : ((Number)rhs).doubleValue();
            ret = (dlhs > drhs) ? 1 : ((dlhs < drhs) ? -1 : 0);
        } else if(lhs instanceof String) {
            // String.compareTo orders by UTF-16 code unit, so uppercase sorts before lowercase;
            // other value kinds, such as Date, leave ret at 0.
            ret = ((String)lhs).compareTo((String)rhs);
        }

        return ret * mSortDirection;
    }

    /**
     * True only when mValues covers every row including extended ones; e.g. 10 filled values with
     * 2 extended rows give 10 against 12, so the getters fall back to the data set.
     */
    boolean hasFilledValues() { return (mValues != null && mValues.size() == this.size()); }

    @Override public String getString(int row) {
        // Filled values are cast to the getter's type, so the stored kind must match, and the
        // primitive getters below throw NullPointerException when unboxing a blank row's null.
        return (hasFilledValues()) ? (String)mValues.get(row) : mDataSet.getString(row, mFieldIndex);
    }

    @Override public double getDoubleValue(int row) {
        return (hasFilledValues()) ? (Double)mValues.get(row) : mDataSet.getDoubleValue(row, mFieldIndex);
    }

    public Number getNumber(int row) {
        return (hasFilledValues()) ? (Number)mValues.get(row) : mDataSet.getDoubleValue(row, mFieldIndex);
    }

    @Override public int getIntValue(int row) {
            return (hasFilledValues()) ? (Integer)mValues.get(row) : mDataSet.getIntValue(row, mFieldIndex);
    }

    @Override public long getLongValue(int row) {
        return (hasFilledValues()) ? (Long)mValues.get(row) : mDataSet.getLongValue(row, mFieldIndex);
    }
    
    @Override public int getFieldIndex() {
        return mFieldIndex;
    }

    @Override public void setFieldIndex(int fieldIndex) {
        mFieldIndex = fieldIndex;
    }

    /**
     * Groups row indices by value, e.g. values A, B, A at rows 0, 1, 2 give {A=[0, 2], B=[1]};
     * null indices mean every row including extended ones, and DATE fields are keyed by their
     * string form.
     */
    public Map<Object, List<Integer>> getLOVsSubIndicesMap(List<Integer> indices) throws FormulaException {

        HashMap<Object, List<Integer>> subIndicesMap = new HashMap<Object, List<Integer>>();

        int cnt = ((indices == null) ? (this.size()) : (indices.size()));
        if(mDataSet != null) {

            try {
                for(int i = 0; i < cnt; i++) {
                    int mappedIndex = (indices == null) ? i : indices.get(i);

                    Object v = null;
                    if(mType == DATA_TYPE.DATE) {
                        v = getString(mappedIndex);
                    } else {
                        v = getValue(mappedIndex);
                    }
                    List<Integer> subIndices = subIndicesMap.get(v);

                    if(subIndices == null) {
                        subIndices = new ArrayList<Integer>();
                        subIndicesMap.put(v, subIndices);
                    }

                    subIndices.add(mappedIndex);
                }

            } catch(Exception xe) {
                String errLog = "Failed in TYPE: "+ mType.toString() + ", FIELD: " + mFieldID;
                throw new FormulaException(errLog);
            }
        }

        return subIndicesMap;
    }

    @Override public void setDescendingOrder() {
        mSortDirection = -1;
    }

    @Override public int getSortDirection() {
        return mSortDirection;
    }

    @Override public boolean isExpression() {
        return !bIsSimple;
    }

    /**
     * Uses mValues only when it covers every row; otherwise asks the data set about the source
     * cell.
     */
    @Override public boolean isEmptyOrNull(int index) {
        if(mValues == null || mValues.size() != this.size()) {
            return mDataSet.isEmptyOrNull(index, mFieldIndex);
        }

        return mValues.get(index) == null;
    }

    public List<Object> getValues() {
        return mValues;
    }

    /**
     * Reads every row, extended ones included, through getValue, so grid values take precedence
     * over mValues.
     */
    public List<Object> getDerivedValues() {
        List<Object> vals = new ArrayList<Object>();

        int cnt = mRowCount + mExtendedValues.size();

        for(int i = 0; i < cnt; i++) {
            vals.add(this.getValue(i));
        }

        return vals;
    }

    /**
     * Returns the value at the row the expression's evaluation context is currently bound to; the
     * context must be an EvaluationContextImpl.
     */
    public Object getCurrentValue() {

        EvaluationContextImpl ctx = (EvaluationContextImpl)mExpression.getEvaluationContext();
        int currIdx = ctx.getCurrentBindingIndex();
        return getValue(currIdx);
    }

    /**
     * Collects each distinct value once, in first-seen order, over the given rows or all rows when
     * indices is null or empty, then sorts with the text or number comparator given
     * bNullsOrderFirst and sortOrder.
     */
    public List<Comparable>getListOfValues(final List<Integer> indices, final String sortOrder) {

        final boolean hasIndices = (indices != null && indices.size() > 0);
        final int cnt = (hasIndices) ? indices.size() : this.size();

        HashSet<Number> nbrSet = new HashSet<Number>();
        HashSet<String> strSet = new HashSet<String>();

        List<Comparable> lovs = new ArrayList<Comparable>();

        // BOOLEAN, GENERIC and ROWSET match no case, leaving the list empty.
        switch(mType) {

            case DATE:
            case TEXT:
                for(int i = 0; i < cnt; i++) {
                    int index = (hasIndices) ? indices.get(i) : i;
                    boolean b = this.isEmptyOrNull(index);
                    // Blank text and date cells become an empty string, merging with real empty
                    // values into one entry.
                    String v = (b) ? "" : this.getString(index);
                    if(strSet.add(v)) {
                        lovs.add(v);
                    }
                }
                break;

            case DOUBLE:
            case NUMBER:
                for(int i = 0; i < cnt; i++) {
                    int index = (hasIndices) ? indices.get(i) : i;
                    boolean b = this.isEmptyOrNull(index);
                    // Blank numbers become null, and the set admits one null, so all blanks share
                    // a single entry.
                    Number v = (b) ? null : this.getNumber(index);
                    if(nbrSet.add(v)) {
                        lovs.add((Comparable) v);
                    }
                }
                break;

            case LONG:
                for(int i = 0; i < cnt; i++) {
                    int index = (hasIndices) ? indices.get(i) : i;
                    boolean b = this.isEmptyOrNull(index);
                    Long v = (b) ? null : this.getLongValue(index);
                    if(nbrSet.add(v)) {
                        lovs.add(v);
                    }
                }
                break;

            case INTEGER:
                for(int i = 0; i < cnt; i++) {
                    int index = (hasIndices) ? indices.get(i) : i;
                    boolean b = this.isEmptyOrNull(index);
                    Integer v = (b) ? null : this.getIntValue(index);
                    if(nbrSet.add(v)) {
                        lovs.add(v);
                    }
                }
                break;
        }

        if(mType == DATA_TYPE.TEXT || mType == DATA_TYPE.DATE) {
            Collections.sort(lovs, new TextComparator(bNullsOrderFirst, sortOrder));
        } else {
            Collections.sort(lovs, new NumberComparator(bNullsOrderFirst, sortOrder));
        }

        return lovs;
    }
}

/*
 * Presents one column of an ExpressionDataSet to the sorting and list-of-values code. Values are
 * read from the data set at mFieldIndex or, after fillValues, from one value per record computed
 * by an ExpressionHandler. getValue maps blank cells to a marker for each type. compareRecords
 * orders records by those values, puts nulls before or after all others, then applies the sort
 * direction. getLOVsSubIndicesMap groups row indices by value, and getListOfValues returns the
 * distinct values sorted by TextComparator or NumberComparator. Reads from the data set use
 * mFieldIndex, which stays 0 until setFieldIndex is called.
 */
package oracle.xdo.template.online.dms.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ExpressionField implements DataField {
    /**
     * Null until fillValues runs. Once it is set, getValue reads from it, while the typed getters
     * and isEmptyOrNull use it only when it holds one entry per record.
     */
    List<Object>             mValues = null;
    String                   mFieldID = "";
    int                      mFieldIndex = 0;
    ExpressionDataSet        mDataSet = null;
    /**
     * 1 for ascending, -1 after setDescendingOrder; compareRecords multiplies its non-null results
     * by it.
     */
    int                      mSortDirection = 1;
    /**
     * True when the field ID starts with '/'; isExpression reports the opposite.
     */
    boolean                  bIsSimple = true;
    boolean                  bNullsOrderFirst = false;
    /**
     * Chooses the typed data set getter and the blank marker in getValue, the value lookup in
     * getLOVsSubIndicesMap, and the loop and comparator in getListOfValues.
     */
    ExpressionContext.DATA_TYPE mType = ExpressionContext.DATA_TYPE.TEXT;

    /**
     * Takes the type from the data set; fieldID must be non-empty, since its first character is
     * read.
     */
    public ExpressionField (String fieldID, ExpressionDataSet dataSet) {
        mType    = dataSet.getDataFieldType (fieldID);
        mFieldID = fieldID;
        mDataSet = dataSet;
        bIsSimple = fieldID.charAt (0) == '/';
    }
    
    /**
     * Uses the given type instead of asking the data set; fieldID must be non-empty here too.
     */
    public ExpressionField (String fieldID, ExpressionDataSet dataSet, ExpressionContext.DATA_TYPE dataType) {
        mType    = dataType;
        mFieldID = fieldID;
        mDataSet = dataSet;
        bIsSimple = fieldID.charAt (0) == '/';
    }

    public void setNullsOrderFirst (boolean nullsOrderFirst){
        bNullsOrderFirst = nullsOrderFirst;
    }
    
    /**
     * Holds one value per record. A record whose expression throws FormulaException is logged
     * and gets a null entry, so later rows keep their positions.
     */
    public void fillValues (ExpressionHandler expressionHandler) {
        // Each call starts a new list, so earlier filled values are dropped; getValue is asked for
        // indices 0 through the record count minus one, in order.
        mValues = new ArrayList<Object> ();
        int sz = mDataSet.getRecordCount ();
        for (int i = 0; i < sz; i++) {
            try {
                mValues.add (expressionHandler.getValue (i));
            } catch (FormulaException e) {
                e.printStackTrace();
                mValues.add (null);
            }
        }
    }
    
    @Override
    public String getFieldID () {
        return mFieldID;
    }

    @Override
    public int size () {
        return mDataSet.getRecordCount ();
    }

    public boolean isSimple () {
        return bIsSimple;
    }
    
    @Override
    public Object getValue (int row) {
        // Filled values win here as soon as fillValues has run, without the size check that
        // hasFilledValues makes.
        if (mValues != null)
            return mValues.get (row);
        if (mType != null) {
            boolean isBlank = false;
            try {
                isBlank = mDataSet.isEmptyOrNull (row, mFieldIndex);
            }catch(Exception ex){
                // A failing blank check counts as blank, so the typed marker is returned instead
                // of reading the cell.
                isBlank = true;
            }
            // Types without their own case, such as TEXT and NUMBER, fall to the default and are
            // read as strings, with "" for blanks and for null strings.
            switch (mType) {
            case DATE :
                    return isBlank ? ExpressionContext.DATE_NULL : mDataSet.getDate (row, mFieldIndex);
            case DOUBLE :
                    // Blank doubles become Double.MIN_VALUE, the smallest positive double, which
                    // compareRecords sorts below every number.
                    return isBlank ? Double.MIN_VALUE : mDataSet.getDoubleValue (row, mFieldIndex);
            case LONG :
                    // Long.MIN_VALUE and Integer.MIN_VALUE are the smallest values of their types,
                    // so in ascending order these blanks sort before every other number.
                    return isBlank ? Long.MIN_VALUE : mDataSet.getLongValue (row, mFieldIndex);
            case INTEGER :
                    return isBlank ? Integer.MIN_VALUE : mDataSet.getIntValue (row, mFieldIndex);
            default :
                    Object obj = isBlank ? "" :  mDataSet.getString (row, mFieldIndex);
                    return obj == null ? "" : obj;
            }
        }
        // Reached only when there are no filled values and the type is null.
        return null;
    }

    @Override
    public int compareRecords (int firstIndex, int secondIndex) {
        Object lhs = getValue (firstIndex);
        Object rhs = getValue (secondIndex);
        // The same reference, including both sides null, is a tie.
        if (lhs == rhs)
            return 0;
        // Example with nulls last: getValue gives null and 5, so this returns 1 and null sorts
        // after 5. These early returns skip mSortDirection, so descending order keeps nulls where
        // bNullsOrderFirst puts them.
        if (lhs == null)
            return bNullsOrderFirst ? -1 : 1;
        if (rhs == null)
            return bNullsOrderFirst ? 1 : -1;
        int ret = 0;
        // rhs is cast to match lhs, so both sides must be the same kind of value.
        if (lhs instanceof Number) {
            // the blank marker Double.MIN_VALUE sorts below every number
            double dlhs = lhs.equals (Double.MIN_VALUE) ? Double.NEGATIVE_INFINITY : ((Number)lhs).doubleValue ();
            double drhs = rhs.equals (Double.MIN_VALUE) ? Double.NEGATIVE_INFINITY : ((Number)rhs).doubleValue ();
            // Both sides are compared as doubles, so a Long and an Integer rank by numeric value;
            // for example, 3 against 7.5 gives -1.
            ret = dlhs > drhs ? 1 : (dlhs < drhs ? -1 : 0);
        }
        else if (lhs instanceof String)
            ret = ((String)lhs).compareTo ((String)rhs);
        // Strings use case-sensitive String.compareTo, where a blank "" ranks before every other
        // string. Other kinds, such as dates, leave ret at 0 and compare as ties.
        return ret * mSortDirection;
    }
    
    boolean hasFilledValues(){
        // Filled values are used only if one was stored per record. A shorter list falls back to
        // the data set.
        return mValues != null && mValues.size () == this.size ();
    }
    
    @Override
    public String getString (int row) {
        // Each typed getter casts the filled entry, so it works only when fillValues stored values
        // of that Java type.
        return hasFilledValues () ? (String)mValues.get (row) : mDataSet.getString (row, mFieldIndex);
    }
    
    @Override
    public double getDoubleValue (int row) {
        return hasFilledValues () ? ((Double)mValues.get (row)).doubleValue () : mDataSet.getDoubleValue (row, mFieldIndex);
    }

    public Number getNumber (int row) {
        // Without filled values, the data set's double is boxed to a Double.
        return hasFilledValues () ? (Number)mValues.get (row) : mDataSet.getDoubleValue (row, mFieldIndex);
    }

    @Override
    public int getIntValue (int row) {
        return hasFilledValues () ? 
            ((Integer)mValues.get (row)).intValue () : mDataSet.getIntValue (row, mFieldIndex);
    }

    @Override
    public long getLongValue (int row) {
        return hasFilledValues () ? 
            ((Long)mValues.get (row)).longValue () : mDataSet.getLongValue (row, mFieldIndex);
    }

    @Override
    public int getFieldIndex () {
        return mFieldIndex;
    }

    @Override
    public void setFieldIndex (int fieldIndex) {
        mFieldIndex = fieldIndex;
    }

    /**
     * Maps each distinct value to the row indices that hold it, in scan order; null indices means
     * all rows from 0 to size()-1. Example: values A, B, A give {A=[0, 2], B=[1]}. Any exception
     * inside the loop is rethrown as a FormulaException naming the type and the field ID.
     */
    public Map<Object, List<Integer>> getLOVsSubIndicesMap (List<Integer> indices) throws FormulaException {
        HashMap<Object, List<Integer>> subIndicesMap = new HashMap<Object, List<Integer>> ();
        int cnt = indices == null ? size ()  : indices.size ();
        if (mDataSet != null) {
            try {
            for (int i = 0; i < cnt; i++) {
                int mappedIndex = indices == null ? i : indices.get (i);
                Object v = null;
                // Dates are keyed by their string form, so rows with equal text group together.
                if (mType == ExpressionContext.DATA_TYPE.DATE) {
                    v = getString (mappedIndex);
                }else
                    v = getValue (mappedIndex);
                // HashMap keys use equals, so all blanks of one type share that type's marker key.
                List<Integer> subIndices = subIndicesMap.get (v);
                if (subIndices == null) {
                    subIndices = new ArrayList<Integer> ();
                    subIndicesMap.put (v, subIndices);
                }
                subIndices.add (mappedIndex);
            }
            }catch (Exception xe) {
                String errLog = "Failed in TYPE: " + mType.toString () + ", FIELD: " + mFieldID;
                throw new FormulaException (errLog);
            }
           
        }
        return subIndicesMap;
    }

    @Override
    public void setDescendingOrder () {
        mSortDirection = -1;
    }

    @Override
    public int getSortDirection () {
        return mSortDirection;
    }


    @Override
    public boolean isExpression () {
        return !bIsSimple;
    }
    
    @Override
    public boolean isEmptyOrNull (int index){
        // Uses the same size check as hasFilledValues; a null filled entry, as fillValues stores
        // for a failed record, counts as blank.
        if (mValues != null && mValues.size () == size ()) {
            return mValues.get (index) == null;
        }
        return mDataSet.isEmptyOrNull (index, mFieldIndex);
    }

    /**
     * Collects the distinct values of the given rows in first-seen order, then sorts them. Blanks
     * become "" for text and dates and null for numbers, so each appears at most once.
     * bNullsOrderFirst and sortOrder go to the comparator; with NumberComparator, "descending"
     * reverses the numbers but not where nulls go.
     */
    public List<Comparable> getListOfValues (List<Integer> indices, String sortOrder) {

        boolean hasIndices = indices != null && indices.size () > 0;
        // An empty index list means all rows here, while getLOVsSubIndicesMap treats only null
        // that way and returns an empty map for an empty list.
        final int cnt = hasIndices ? indices.size () : size ();
        // HashSet.add returns false for a value already seen, which skips duplicates, and it
        // accepts one null.
        HashSet<Number> nbrSet = new HashSet<Number> ();
        HashSet<String> strSet = new HashSet<String> ();
        List<Comparable> lovs = new ArrayList<Comparable> ();
        switch (mType) {
        case DATE:
            //sort just like string
        case TEXT:
            for (int i = 0; i < cnt; i++) {
                int index = hasIndices ? indices.get (i) : i;
                boolean b = isEmptyOrNull (index);
                String v = b ? "" : getString (index);
                if (strSet.add (v)) {
                    lovs.add(v);
                }
            }
        break;
        case DOUBLE:
            //not breaking, sort the same as NUMBER
        case NUMBER:
            for (int i = 0; i < cnt; i++) {
                int index = hasIndices ? indices.get (i) : i;
                boolean b = isEmptyOrNull (index);
                // Filled entries must be Numbers here; without them the data set's double is used.
                Number v = b ? null : getNumber (index);
                if (nbrSet.add (v)) {
                    lovs.add((Comparable)v);
                }
            }
            break;
        case LONG:
            for (int i = 0; i < cnt; i++) {
                int index = hasIndices ? indices.get (i) : i;
                // LONG uses filled values when present, else the data set.
                boolean b = isEmptyOrNull (index);
                Long v = b ? null : getLongValue (index);
                if (nbrSet.add (v)) {
                    lovs.add(v);
                }
            }
            break;
        case INTEGER:
            for (int i = 0; i < cnt; i++) {
                int index = hasIndices ? indices.get (i) : i;
                boolean b = isEmptyOrNull (index);
                Integer v = b ? null : getIntValue (index);
                if (nbrSet.add (v)) {
                    lovs.add(v);
                }
            }
            break;
        }
        
        // Dates are sorted as strings, together with text.
        if (mType == ExpressionContext.DATA_TYPE.TEXT || mType == ExpressionContext.DATA_TYPE.DATE) {
            Collections.sort(lovs, new TextComparator(bNullsOrderFirst, sortOrder));
        }else {
            Collections.sort(lovs, new NumberComparator(bNullsOrderFirst, sortOrder));
            
        }
        return lovs;
    }

}

/*
 * Holds the settings for a list-of-values query over an XML data source: the data field path, its
 * parent context path, the type, sort, format and size limit, plus filters. Filters live in two
 * separate stores. The two-argument putFilter fills a path-to-value map, which is read by
 * getFilterValue, getFilterKeys, getFilterValues and removeFilter. The operator form of putFilter
 * appends to three parallel lists that only getFilteredContextPath reads, where XDOFilterHelper
 * turns them into predicates on the context path. A size limit is then appended as a position
 * predicate.
 */
package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.xdo11g.parser.v2.XMLDocument;

public class LOVContext {
    
    private XMLDocument mDataSource = null;
    private Map<String, String> mFilters = null;
    /**
     * Same index in these three lists belongs to one filter; only the operator form of putFilter
     * adds to them, always to all three together.
     */
    private List<String> mFilterKeys = new ArrayList<String>();
    private List<String> mFilterValues = new ArrayList<String>();
    private List<String> mOperators = new ArrayList<String>();
    private String mDataField = null;
    private String mContextPath = null;
    private String mType = null;
    private String mSortOrder = null;
    private String mFormatStyle = null;
    private String mFormatMask = null;
    /**
     * Zero means no row limit; setSize only ever raises it above zero.
     */
    private int mSize = 0;
    private Map<String, String> mDataTypes = null;
    
    // predicate operators
    public static final String OPERATOR_EQUALS = "equal";
    public static final String OPERATOR_NOTEQUALS = "not_equal";
    public static final String OPERATOR_LESS = "less";
    public static final String OPERATOR_GREATER = "greater";
    public static final String OPERATOR_LESSOREQUAL = "less_or_equal";
    public static final String OPERATOR_GREATEROREQUAL = "greater_or_equal";    
    public static final String OPERATOR_BETWEEN = "between";
    
    public LOVContext(XMLDocument dataSource, String dataField, Map<String, String> dataTypes) {
        mDataSource = dataSource;
        mDataField = dataField;
        // The context path is the data field with its last step removed, so "/A/B/C/F0" gives
        // "/A/B/C". A field without a slash makes lastIndexOf return -1 and substring throw.
        mContextPath = dataField.substring(0, dataField.lastIndexOf("/"));
        mDataTypes = XDOUtil.tranformTypes(dataTypes);
    }
    
    /**
     * Zero or negative sizes are ignored, so once a positive size is set it cannot be cleared back
     * to zero.
     */
    public void setSize(int size) {
        if (size > 0) {
            mSize = size;
        }
    }
    
    public String getDataField(){
        return mDataField;
    }

    public String getContextPath() {
        return mContextPath;
    }

    public XMLDocument getDataSource(){
        return mDataSource;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public String getType() {
        return mType;
    }
    
    public void setSortOrder(String order) {
        this.mSortOrder = order;
    }
    
    public boolean hasSort() {
        return (mSortOrder != null);
    }
    
    public String getSortOrder() {
        return mSortOrder;
    }
    
    public void setValueFormatter(String style, String mask){
        mFormatStyle = style;
        mFormatMask = mask;        
    }
    
    public String getFormatStyle(){
        return mFormatStyle;        
    }
    
    public String getFormatMask(){
        return mFormatMask;        
    }    
    
    public boolean hasFilters() {
        return mFilters != null && mFilters.size() > 0;
    }    
    
    /**
     * The map is created on first use; putting the same path again replaces the earlier value.
     */
    public void putFilter(String filterPath, String filterValue) {
        if (mFilters == null) {
            mFilters = new HashMap<String, String>();
        }                                
        mFilters.put(filterPath, filterValue);        
    }
    
    /**
     * Filters with an operator rejected by XDOFilterHelper are dropped silently. At least one
     * value is required, since varArgs[0] is read unconditionally.
     */
    public void putFilter(String filterPath, String operator, String... varArgs ){
        if ( XDOFilterHelper.isValid(operator) ){
            String value = varArgs[0];
            // Only "between" with exactly two values joins them, so "5" and "7" become "5|7"; any
            // other count keeps just the first value.
            if (operator.equals(OPERATOR_BETWEEN) && varArgs.length == 2){
                value = value + "|" + varArgs[1];    
            }
            mFilterKeys.add(filterPath);
            mFilterValues.add(value);
            mOperators.add(operator);
        }
    }
    
    public String getFilteredContextPath() {
        String resultPath = mContextPath;
        // Filter predicates are built only when operator filters exist; the map filters from the
        // two-argument putFilter play no part here.
        if (mFilterKeys.size() > 0){
            Map<String, String> predicateMap = XDOFilterHelper.getPredicateMap(mFilterKeys, mFilterValues, mOperators, mDataTypes);            
            resultPath = XDOFilterHelper.getFilteredContextualPath(predicateMap, mContextPath, false, mContextPath, mContextPath);
        }
        // The size predicate goes after any filters, so with context "/A/B" and size 100 the
        // result ends in "[100 >= position()]".
        if (mSize > 0) {
            String sizePredicate = new StringBuilder().append("[").append(String.valueOf(mSize))
                                                  .append(" >= position()]").toString();
            resultPath += sizePredicate;
        }        
        return resultPath;
    }
    
    public String getFilterValue(String filterPath) {
        String filterValue = null;
        if (hasFilters()){            
            // Returns null both when there are no filters and when this path has none.
            filterValue = mFilters.get(filterPath);
        }        
        return filterValue;
    }
    
    public void removeFilter(String filterPath) {
        if (mFilters != null) {
            mFilters.remove(filterPath);
        }
    }
    
    public Map<String, String> getFilterMap() {
        // Returns the live map, or null if no filter was ever put, so callers changing it change
        // this context.
        return mFilters;        
    }
    
    public String[] getFilterKeys() {
        String[] result = null;
        if (hasFilters()) {
            // Keys and values come from the same unchanged HashMap, so index j in both arrays is
            // one entry; the order itself is unspecified, and both arrays are null when the map is
            // empty.
            result = mFilters.keySet().toArray(new String[0]);
        }        
        return result;
    }
    
    public String[] getFilterValues() {
        String[] result = null;
        if (hasFilters()) {
            result = mFilters.values().toArray(new String[0]);
        }        
        return result;        
    }
    
    /**
     * This used for test/debug
     * @param args
     */
    public static void main(String[] args) {
        
        XMLDocument ds = new XMLDocument();        
        String dataPath = "/A/B";
       
        LOVContext ctx = new LOVContext(ds, dataPath,null);
        ctx.setType("date");
        ctx.setValueFormatter("oracle", "MEDIUM");        
        ctx.putFilter("/A/B/F1", "fiVal1");
        ctx.putFilter("/A/B/F2", "fiVal2");
        String[] fpaths = ctx.getFilterKeys();
        String[] fvals = ctx.getFilterValues();
        // getFilterKeys returns null once every filter is removed, so this loop needs at least one
        // map filter to remain.
        for ( int j = 0; j < fpaths.length; j++){
            System.out.println("Filter key: " + fpaths[j] + ", Filter val: " + fvals[j]);
        }

        String removal = "/A/B/F1";        
        ctx.removeFilter(removal);
        System.out.println("After removing " + removal);
        fpaths = ctx.getFilterKeys();
        fvals = ctx.getFilterValues();
        for ( int j = 0; j < fpaths.length; j++){
            System.out.println("Filter key: " + fpaths[j] + ", Filter val: " + fvals[j]);
        }        
       
        System.out.println("Format Style: " + ctx.getFormatStyle());
        System.out.println("Format Mask: " + ctx.getFormatMask());

        String filterPath = "/A/B/C/D";
        String operator = LOVContext.OPERATOR_BETWEEN;
        // This operator filter goes into the parallel lists, so it never appears in getFilterKeys.
        ctx.putFilter(filterPath, operator, "5", "7");
                
        String dataField = "/A/B/C/F0";
        String fp1 = "/A/B/F1";
        String fp2 = "/A/B/C/F2";
        String fp3 = "/A/B/C/F3";
        Map<String, String> dtps = new TreeMap<String, String>();
        dtps.put(dataField, "xsd:sring");
        dtps.put(fp1, "xsd:sring");
        dtps.put(fp2, "xsd:string");
        dtps.put(fp3, "xsd:double");        
        LOVContext ctx0 = new LOVContext(ds, dataField, dtps);
        ctx0.putFilter(fp1, LOVContext.OPERATOR_EQUALS, "A1");
        ctx0.putFilter(fp2, LOVContext.OPERATOR_NOTEQUALS, "A2's");
        ctx0.putFilter(fp3, LOVContext.OPERATOR_BETWEEN, "10", "100");
        ctx0.setSize(100);
        String filteredPath = ctx0.getFilteredContextPath();
        System.out.println("Filtered context path: " + filteredPath);
    }
}

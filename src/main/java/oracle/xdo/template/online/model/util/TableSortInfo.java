package oracle.xdo.template.online.model.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import oracle.xdo.template.online.common.XDOLoggerManager;
import oracle.xdo.template.online.model.dom.XDOBinding;
import oracle.xdo.template.online.model.shared.XDOElement;

/**
 *  This helper holds the sort information relevent to &lt;table&gt;,
 *  &lt;grid&gt; and &lt;crossTab&gt; objects in the template layout.
 *  Sort information is obtained from the &lt;repeatRow&gt; and &lt;repeatColumn&gt;.
 */
public class TableSortInfo {
    /**
     * A node with a non-empty sortOrder marks the table as having sort info.
     */
    protected static Logger sLog = XDOLoggerManager.getLogger ("oracle.xdo.template.online.model.util");
    
    // true once any column contains sort info
    boolean bHasSortInfo = false; 
    int mNumCols = 1;
    
    List mColIndexs;
    List mPriorities;
    List mDataTypes;
    List mSortOrders;
    List mFields;
    int mRepeatRowCnt = 0;
    /**
     * TreeMap keyed by Integer column index, so iteration runs in column order regardless of
     * insertion order.
     */
    TreeMap mSortInfoMap = new TreeMap();
    TreeMap mForEachSortMap = new TreeMap();
    
    public int repeatRowLevelCount() {
        return mRepeatRowCnt;
    }
    
    public void addPriority(int colIndex, String priority) {
        // The set methods replace an existing slot only; they require populateSortInfo to have
        // filled the lists first, or they throw.
        mPriorities.set(colIndex, priority);    
    }

    public String getPriority(int colIndex) {
        return (String)mPriorities.get(colIndex);
    }

    public void addDataType(int colIndex, String dataType) {
        mDataTypes.set(colIndex, dataType);        
    }

    public String getDataType(int colIndex) {
        return (String)mDataTypes.get(colIndex);
    }
    
    public void addSortOrder(int colIndex, String dataType) {
        mSortOrders.set(colIndex, dataType);
    }

    public String getSortOrder(int colIndex) {
        return (String)mSortOrders.get(colIndex);
    }

    public void addField(int colIndex, String dataType) {
        mFields.set(colIndex, dataType);        
    }

    public String getField(int colIndex) {
        return (String)mFields.get(colIndex);
    }

    public void addColumnSortInfo(int colIndex, XDOElement elem, boolean bReptRow) {
        // this is ordered by Integer colIndex key
        mSortInfoMap.put(new Integer(colIndex), elem);
        if (bReptRow) {
            mRepeatRowCnt++;            
        }
    }



    // walk the nodes in mSortInfoMap.
    // extract sortPriority as key, and map priority to col index.
    // extract datatype
    public void populateSortInfo(Map<String, String> fieldTypes) { 
        int cnt = 0; 
        String priority;

        Iterator it = mSortInfoMap.entrySet().iterator();
        
        // The lists are rebuilt on each call, but bHasSortInfo and mForEachSortMap keep entries
        // from earlier calls.
        mPriorities = new ArrayList();
        mDataTypes = new ArrayList();
        mSortOrders = new ArrayList();
        mFields = new ArrayList();

        Map.Entry ent;
        XDOElement elem;
        String sortOrder;
        String dataType;
        String select;
        while (it.hasNext()) {
            ent = (Map.Entry)it.next();
            elem = (XDOElement)ent.getValue();
            sortOrder = elem.getAttribute("sortOrder");
            // Bindings give their select attribute; other elements give their text content.
            select = elem instanceof XDOBinding ? elem.getAttribute("select") : elem.getText();
            mFields.add(select);
            if (sortOrder != null && sortOrder.length() != 0) {
                bHasSortInfo = true;

                mSortOrders.add(sortOrder);

                // the data type is taken from the model's field types
                dataType = fieldTypes.get(select);
                mDataTypes.add(dataType);
                
                priority = elem.getAttribute("sortPriority");                
                if (priority == null || priority.length() == 0) {
                    // A missing priority defaults to "99999". Priorities are strings, so
                    // mForEachSortMap orders them as text: "10" sorts before "9".
                    priority = "99999";
                }
                mPriorities.add(priority);
                
                // only columns past the repeat row levels are sorted per for-each
                if (cnt >= mRepeatRowCnt) {
                    // Equal priorities get a distinct key that sorts right after the earlier one.
                    String key = priority;
                    while (mForEachSortMap.containsKey(key)
                           && !new Integer(cnt).equals(mForEachSortMap.get(key))) {
                        key = key + "\u0000";
                    }
                    mForEachSortMap.put(key, new Integer(cnt));
                }
            } else {
                // "n" marks a column without sort info in every per-column list, so indexes stay
                // aligned with column positions.
                mSortOrders.add("n");
                mDataTypes.add("n");
                mPriorities.add("n");
            }
            cnt++;        
        }    
    } // populateSortInfo()

    public Map getForEachSortIndexMap() {
        return mForEachSortMap;
    }

    public boolean hasSortInfo() {
        return bHasSortInfo;
    }

    /** Checks whether any column in the given range has a sort order.
     *
     * @param startIndex first column index, inclusive
     * @param endIndex last column index, exclusive
     */
    public boolean hasSortInfo(int startIndex, int endIndex) {
        boolean needSort = false;

        for (int j = startIndex; j < endIndex; j++) {            
            // Requires populateSortInfo to have run; endIndex past the column count throws.
            if (!mSortOrders.get(j).equals("n")) {
                needSort = true;
                break; 
            } 
        }         
        return needSort;        
    }
    
    boolean hasGroupSortInfo() {
        if (mRepeatRowCnt == 0) {
            return false;
        }
        
        return hasSortInfo(0, mRepeatRowCnt);
    }

    boolean hasNonGroupSortInfo() {
        // The non-group columns run from mRepeatRowCnt to the total column count.
        return hasSortInfo(mRepeatRowCnt, mSortInfoMap.size());
    }

    public Map getForEachSortMap() {
        return mForEachSortMap;
    } // public TreeMap getForEachSortMap()


    public void print() {
        Map.Entry ent;
        XDOElement elem;
        Iterator it = mSortInfoMap.entrySet().iterator();
        while (it.hasNext()) {
            ent = (Map.Entry)it.next();
            elem = (XDOElement)ent.getValue();
            String name = elem.getTagName();
            String select = elem instanceof XDOBinding ? elem.getAttribute("select") : elem.getText();
            sLog.info("Col Index: " + (Integer)ent.getKey() + "  Node: " + name +
                "\n    " + select +
                "\n    sortPriority: " + elem.getAttribute("sortPriority") +
                "    sortOrder: " + elem.getAttribute("sortOrder") + 
                "    sortType: " + elem.getAttribute("sortType"));        
        }
        sLog.info("Grouping column counter: " + mRepeatRowCnt);
        sLog.info("Total column counter: " + mSortInfoMap.size());

    } // void print()    
    
} // TableSortInfo

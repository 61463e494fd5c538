package oracle.xdo.template.mobile.dms.formula;

import java.util.Comparator;
import java.util.List;

/**
 * The data grid with data buffer for priority vertice.
 */
public interface PriorityDataGrid extends DataGrid {

    /**
     * Tuple of data accessor and priority value. The object of this class is used for the accessor to
     * the metadata of the record being processed in the data grid. 
     */
    public interface PriorityAccessor extends Comparable<PriorityAccessor> {
        
        /**
         * Holds the sort key; compareTo determines the order of accessors in the buffer.
         */
        public Object getPriority();
        
        public void setPriority(Object priority);
        
        public Accessor getAccessor();
        
        public void setAccessor(Accessor acc);
        
        /**
         *  Orders priorities in reverse of their natural order.
         */
        public class ReversePriorityComparator implements Comparator<PriorityAccessor>{
            @Override
            public int compare(PriorityAccessor o1, PriorityAccessor o2) {
                // Swaps the arguments, so accessors come out from the highest priority to the
                // lowest.
                return o2.compareTo(o1);
            }
        }
    }
    
    /**
     * Set the size limit of buffer information.
     * @param limit max number of items stored in the priority buffer.
     * @param desc true if you like to sort in descending order. false for ascending order.
     */
    public void setPriorityBufferInfo(int limit, boolean desc);
    
    List<PriorityAccessor> getPriorityAccessors();
    
    /**
     * We need the value of sort key for this vertex to get all records from the data buffer later.
     * @param priority
     * @param acc
     */
    void insertPrioriyAccessor(Object priority, Accessor acc);
    
    /**
     * Clears the priority buffer.
     */
    void clearPriorityBuffer();
}

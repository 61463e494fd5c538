/*
 * Extends DataGrid with a bounded buffer of accessors ranked by a priority value.
 * setPriorityBufferInfo sets the buffer's size and whether it keeps the top or the bottom entries.
 */
package oracle.xdo.template.online.dms.formula;

import java.util.Comparator;
import java.util.List;

public interface PriorityDataGrid extends DataGrid {

    public void setPriorityBufferInfo(int size, boolean isTopN);

    public List<PriorityAccessor> getPriorityAccessors();
    
    public void insertPrioriyAccessor(Object priorityValue, Accessor a);

    public void clearPriorityBuffer();

    public interface PriorityAccessor extends Comparable<PriorityAccessor> {
        public Object getPriority();
        public void setPriority(Object priority);
        public Accessor getAccessor();
        public void setAccessor(Accessor a);        
        /**
         * Reverses PriorityAccessor's natural order, so sorting with it puts first the entry that
         * compareTo ranks greatest.
         */
        static class ReversePriorityComparator implements Comparator<PriorityAccessor> {
            public int  compare(PriorityAccessor o1, PriorityAccessor o2) {
                return o2.compareTo(o1);
            }
        }
    }
}

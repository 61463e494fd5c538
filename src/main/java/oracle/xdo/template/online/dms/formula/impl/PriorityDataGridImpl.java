/*
 * Keeps the N highest-ranked accessors of a data grid, ranked by a comparable priority.
 * setPriorityBufferInfo must run first, because it creates the priority queue with room for N+1
 * entries and picks natural or reversed order. insertPrioriyAccessor feeds the queue and discards
 * the cached list. getPriorityAccessors and the index getters rebuild that list on demand, holding
 * the N best entries with the best first. The recorded row and column flags decide whether index
 * getters return one index per entry in rank order or distinct sorted indices.
 */
package oracle.xdo.template.online.dms.formula.impl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

import oracle.xdo.template.online.dms.formula.BaseDataGrid;
import oracle.xdo.template.online.dms.formula.DataGrid;
import oracle.xdo.template.online.dms.formula.PriorityDataGrid;

public class PriorityDataGridImpl extends BaseDataGrid implements
                                                              PriorityDataGrid {

    private int mBufferSize = 0;
    private int mQueueSize = 1; // mQueueSize is 1 larger than

    // mBufferSize, size
    // of PriorityQueue,
    // when buffer is full
    // and there is a new
    // incoming.
    private boolean mNaturalOrder = true;
    /**
     * These flags start true and become false the first time an inserted accessor has a row index,
     * or a column index, above 0.
     */
    private boolean bNoRows = true;
    private boolean bNoCols = true;

    private PriorityQueue<PriorityAccessor> mPriorityQueue =
        null;

    private LinkedList<PriorityAccessor> mPriorityAccessorBuffer =
        null;

    private boolean bBufferUpdated = true;

    public PriorityDataGridImpl(DataGrid grid) {
        super(grid);
    }

    private PriorityAccessor mRecycledAccessor = null;

    public void setPriorityBufferInfo(int bufsize, boolean naturalOrder) {
        mBufferSize = bufsize;
        mQueueSize = bufsize + 1;
        mNaturalOrder = naturalOrder;
        if (mNaturalOrder)
            mPriorityQueue =
                    new PriorityQueue<PriorityAccessor>(mQueueSize);
        else
            mPriorityQueue =
                    new PriorityQueue<PriorityAccessor>(mQueueSize,
                                                        new PriorityAccessor.ReversePriorityComparator());
    }


    /**
     * Buffered List of PriorityAccessors
     * @return
     */
    public List<PriorityAccessor> getPriorityAccessors() {
        // initPriorityAccessorBuffer runs on every call here, but it rebuilds only when an insert
        // or clear has reset the buffer to null.
        if (mPriorityAccessorBuffer == null || bBufferUpdated)
            initPriorityAccessorBuffer();
        return mPriorityAccessorBuffer;
    }

    public void insertPrioriyAccessor(Object priority,
                                         Accessor accessor) {

        mPriorityAccessorBuffer = null;
        // Record whether any non-zero row or column index was seen.
        if (accessor.getRowIndex() > 0)
            bNoRows = false;
        if (accessor.getColumnIndex() > 0) 
            bNoCols = false;

        // The queue keeps the best N entries seen so far plus the latest arrival, so dropping the
        // current head before adding never loses a top-N entry.
        if (mPriorityQueue.size() < mQueueSize)
            mPriorityQueue.offer(new PriorityAccessorImpl(priority,
                                                          accessor));
        else {
            // The dropped holder object is reused for the new entry, so entries in a previously
            // returned list may be overwritten by later inserts.
            mRecycledAccessor = mPriorityQueue.poll();
            mRecycledAccessor.setPriority(priority);
            mRecycledAccessor.setAccessor(accessor);
            mPriorityQueue.offer(mRecycledAccessor);
        }
    }

    public void clearPriorityBuffer() {
        mPriorityQueue.clear();
        if (mPriorityAccessorBuffer != null)
            mPriorityAccessorBuffer.clear();
        mPriorityAccessorBuffer = null;
    }

    private void initPriorityAccessorBuffer() {
        if (mPriorityAccessorBuffer == null) {
            mPriorityAccessorBuffer =
                    new LinkedList<PriorityAccessor>();
            PriorityAccessor pr;
            // The queue is polled through a copy, so the live queue keeps its entries for later
            // inserts.
            PriorityQueue<PriorityAccessor> pq =
                new PriorityQueue<PriorityAccessor>(mPriorityQueue);
            while (pq.size() > 0) {
                pr = pq.poll();
                // Only the last N polls are kept, and addFirst places the best first; with N=2 and
                // priorities 3, 5, 7 in natural order, 3 is skipped and the result is [7, 5].
                if (pq.size() < mBufferSize)
                    mPriorityAccessorBuffer.addFirst(pr);
            }
        }
    }

    public List<Integer> getRowIndices(){
        if (mPriorityAccessorBuffer == null )
            initPriorityAccessorBuffer();
        // If no column index above 0 was seen, one row index per entry is returned in rank order,
        // duplicates included; otherwise a TreeSet yields distinct ascending indices and rank
        // order is lost.
        if (bNoCols) {
            List<Integer> li = new ArrayList<Integer>();
            for (PriorityAccessor r : mPriorityAccessorBuffer) {
                Accessor accessor = r.getAccessor();
                li.add(accessor.getRowIndex());
            }
            return li;
        }
        else {
             Set<Integer> rowIndices = new TreeSet<Integer>();
             for (PriorityAccessor r : mPriorityAccessorBuffer) {
                 Accessor accessor = r.getAccessor();
                 rowIndices.add(accessor.getRowIndex());
             }
             return new ArrayList<Integer>(rowIndices);
        }
    }

    public List<Integer> getColumnIndices() {
        if (mPriorityAccessorBuffer == null )
            initPriorityAccessorBuffer();
        // This mirrors getRowIndices, with the roles of the row and column flags swapped.
        if (bNoRows) {
            List<Integer> li = new ArrayList<Integer>();
            for (PriorityAccessor r : mPriorityAccessorBuffer) {
                Accessor accessor = r.getAccessor();
                li.add(accessor.getColumnIndex());
            }
            return li;
        }
        else {
            Set<Integer> colIndices = new TreeSet<Integer>();
            for (PriorityAccessor r : mPriorityAccessorBuffer) {
                Accessor accessor = r.getAccessor();
                colIndices.add(accessor.getColumnIndex());
            }
            return new ArrayList<Integer>(colIndices);
        }
    }

    public class PriorityAccessorImpl implements PriorityAccessor {

        Object mPriority = null;
        Accessor mAccessor = null;

        public PriorityAccessorImpl(Object priority, Accessor accessor) {
            mPriority = priority;
            mAccessor = accessor;
        }

        public int compareTo(PriorityAccessor other) {
            // All priorities must be mutually comparable, such as all Integers; a null priority or
            // mixed types throw at comparison time.
            return ((Comparable)mPriority).compareTo(((PriorityAccessorImpl) other).mPriority);
        }

        public Accessor getAccessor() {
            return mAccessor;
        }

        public Object getPriority() {
            return mPriority;
        }

        public void setPriority(Object priority) {
            mPriority = priority;
        }

        public void setAccessor(Accessor accessor) {
            mAccessor = accessor;
        }

        public String toString() {
            String result = "\n" + mPriority.toString();
            result +=
 ": " + mAccessor.getRowIndex() + ", " + mAccessor.getColumnIndex() + "\n";
            return result;
        }
    }


}

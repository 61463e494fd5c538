/*
 * Keeps the top or bottom N entries of a data grid by priority. Each insert goes into a
 * PriorityQueue capped at N+1, whose head is the next entry to discard. getPriorityAccessors turns
 * a copy of that queue into a cached list of N entries, best first, and any insert or clear drops
 * the cached list. setPriorityBufferInfo must run before any insert, clear or read, since it
 * creates the queue. Row and column index lists come from the same list and are made unique only
 * when inserts used more than one column or row.
 */
package oracle.xdo.template.mobile.dms.formula.impl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

import oracle.xdo.template.mobile.dms.formula.BaseDataGrid;
import oracle.xdo.template.mobile.dms.formula.DataGrid;
import oracle.xdo.template.mobile.dms.formula.PriorityDataGrid;

public class PriorityDataGridImpl extends BaseDataGrid implements PriorityDataGrid
{
    /**
     * Number of entries returned; the queue holds one more.
     */
    private int mBufferSize = 0;
    private int mQueueSize = 1;
    private boolean mNaturalOrder = true;
    /**
     * Start true and turn false once any inserted accessor has a row (or column) index above 0;
     * clearPriorityBuffer does not reset them.
     */
    private boolean bNoRows = true;
    private boolean bNoCols = true;

    private PriorityQueue<PriorityAccessor> mPriorityQueue = null;
    private LinkedList<PriorityAccessor> mPriorityAccessorBuffer = null;

    private boolean bBufferUpdated = true;
    private PriorityAccessor mRecycledAccessor = null;

    public PriorityDataGridImpl(DataGrid grid)
    {
        super(grid);
    }

    /**
     * A bufferSize of 0 still yields a one-slot queue, but the built list is then always empty.
     */
    public void setPriorityBufferInfo(int bufferSize, boolean naturalOrder)
    {
        mBufferSize = bufferSize;
        mQueueSize = mBufferSize + 1;  // To hold one extra value for efficiency
        mNaturalOrder = naturalOrder;

        if(mNaturalOrder)
        {
            // Top values
            mPriorityQueue = new PriorityQueue<PriorityAccessor>(mQueueSize);
        }
        else
        {
            // Bottom values
            mPriorityQueue = new PriorityQueue<PriorityAccessor>(mQueueSize, new PriorityAccessor.ReversePriorityComparator());
        }



    }

    @Override
    public List<PriorityAccessor> getPriorityAccessors()
    {

        // bBufferUpdated is never cleared, but the buffer is rebuilt only when it is null, as
        // after an insert.
        if(mPriorityAccessorBuffer == null || bBufferUpdated)
        {
            initPriorityAccessorBuffer();
        }

        return mPriorityAccessorBuffer;
    }

    @Override
    public void insertPrioriyAccessor(Object priority, Accessor accessor)
    {
        // Dropping the cached list makes the next read rebuild it from the queue.
        mPriorityAccessorBuffer = null;
        if(accessor.getRowIndex() > 0)
            bNoRows = false;
        if(accessor.getColumnIndex() > 0)
            bNoCols = false;

        // When full, the head is evicted and its object reused for the new entry, which is
        // inserted even if it ranks below everything kept; the spare slot absorbs it. With N=2 and
        // natural order, inserting 5, 1, 9 fills the queue, 3 evicts 1, and 2 evicts 3, leaving
        // {2, 5, 9}.
        if(mPriorityQueue.size() < mQueueSize)
            mPriorityQueue.offer(new PriorityAccessorImpl(priority, accessor));
        else
        {

            mRecycledAccessor = mPriorityQueue.poll();
            mRecycledAccessor.setPriority(priority);
            mRecycledAccessor.setAccessor(accessor);
            mPriorityQueue.offer(mRecycledAccessor);
        }

    }

    @Override
    public void clearPriorityBuffer()
    {
        mPriorityQueue.clear();
        // The buffer may not have been built yet.
        if(mPriorityAccessorBuffer != null)
            mPriorityAccessorBuffer.clear();
        mPriorityAccessorBuffer = null;
    }


    private void initPriorityAccessorBuffer()
    {
        if(mPriorityAccessorBuffer == null)
        {
            mPriorityAccessorBuffer = new LinkedList<PriorityAccessor>();

            // Polling a copy keeps the live queue intact. Entries are skipped until fewer than
            // mBufferSize remain, and the rest are pushed to the front: for {2, 5, 9} with N=2, 2
            // is skipped and the list becomes [9, 5].
            PriorityQueue<PriorityAccessor> pq = new PriorityQueue<PriorityAccessor>(mPriorityQueue);

            while (pq.size() > 0)
            {
                PriorityAccessor pr = pq.poll();

                if (pq.size() < mBufferSize)
                {
                    mPriorityAccessorBuffer.addFirst(pr);
                }
            }
        }
    }


    public List<Integer> getRowIndices()
    {
        if(mPriorityAccessorBuffer == null)
        {
            initPriorityAccessorBuffer();
        }

        // With every column index at 0, each buffered entry adds its row index in list order,
        // duplicates kept; otherwise indices are made unique and sorted ascending.
        if(bNoCols)
        {
            // No Pivoting or Group By (row grouping), so return all rows
            List<Integer> li = new ArrayList<Integer>();

            for(PriorityAccessor r : mPriorityAccessorBuffer)
            {
                Accessor a = r.getAccessor();
                li.add(a.getRowIndex());
            }
            return li;
        }
        else
        {
            // Only return unique rows
            Set<Integer> rowIndices = new TreeSet<Integer>();

            for(PriorityAccessor r : mPriorityAccessorBuffer)
            {
                Accessor a = r.getAccessor();
                rowIndices.add(a.getRowIndex());
            }
            return new ArrayList<Integer>(rowIndices);
        }
    }

    public List<Integer> getColumnIndices()
    {
        if(mPriorityAccessorBuffer == null)
        {
            initPriorityAccessorBuffer();
        }

        // Mirrors getRowIndices: list order with duplicates when every row index was 0, else
        // unique sorted column indices.
        if(bNoRows)
        {
            // Pivoting only
            List<Integer> li = new ArrayList<Integer>();

            for(PriorityAccessor r : mPriorityAccessorBuffer)
            {
                Accessor a = r.getAccessor();
                li.add(a.getColumnIndex());
            }
            return li;
        }
        else
        {
            Set<Integer> colIndices = new TreeSet<Integer>();

            for(PriorityAccessor r : mPriorityAccessorBuffer)
            {
                Accessor a = r.getAccessor();
                colIndices.add(a.getColumnIndex());
            }
            return new ArrayList<Integer>(colIndices);
        }
    }


    public class PriorityAccessorImpl implements PriorityAccessor
    {
        Object mPriority = null;
        Accessor mAccessor = null;

        public PriorityAccessorImpl(Object priority, Accessor accessor)
        {
            mPriority = priority;
            mAccessor = accessor;
        }

        @Override
        public int compareTo(PriorityAccessor other)
        {
            // Both entries must be PriorityAccessorImpl with mutually Comparable priorities; mixed
            // priority types throw ClassCastException.
            return ((Comparable)mPriority).compareTo(((PriorityAccessorImpl)other).mPriority);
        }

        public Accessor getAccessor()
        {
            return mAccessor;
        }

        public Object getPriority()
        {
            return mPriority;
        }

        public void setPriority(Object priority)
        {
            mPriority = priority;
        }

        public void setAccessor(Accessor accessor)
        {
            mAccessor = accessor;
        }

        public String toString()
        {

            String str = "\n" + mPriority.toString();

            str += ": " + mAccessor.getRowIndex() + ", " + mAccessor.getColumnIndex() + "\n";
            return str;

        }
    }

    @Override
    public List<List<Object>> getGridValues()
    {
        return null;
    }
}

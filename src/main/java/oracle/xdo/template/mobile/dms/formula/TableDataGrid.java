/*
 * Declares a DataGrid of rows that also owns a numeric DataBuffer, set up by initlializeDataBuffer
 * with a size limit, and the Bucket type that groups rows. DataBuffer keeps a sliding window of
 * the latest values and reports their sum or average. A Bucket collects rows or other items with
 * an index and bounds; applyBucketValue writes one value into measure 1 of each Row it holds, and
 * getBucketValues and getBucketStarts read those values back keyed by row index.
 */
package oracle.xdo.template.mobile.dms.formula;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *  The DataGrid for table
 */
public interface TableDataGrid extends DataGrid {
    /**
     * @return row list of this grid.
     */
    public List<Row>  getRows();    
 
    /**
     * Prepare the grid specific buffer for processing the current row record. 
     * @param sizeLimit
     */
    void initlializeDataBuffer(int sizeLimit);
    
    /**
     * @return the data buffer of this grid.
     */
    public DataBuffer getDataBuffer();
    /**
     * Buffer for the data used to calculate moving average. 
     *
     */
    class DataBuffer {
        /**
         * Oldest value first; add drops from the front once the limit is reached.
         */
        LinkedList<Number> mBuffer = null;
        int mSizeLimit = 0;
        int mCount = 0;
        
        public DataBuffer() {
            mSizeLimit = Integer.MAX_VALUE;
            mBuffer = new LinkedList<Number>();
        }
        
        /**
         * sizeLimit must be at least 1: with 0 or less the first add calls removeFirst on an empty
         * list, which throws NoSuchElementException.
         */
        public DataBuffer(final int sizeLimit) {
            mSizeLimit = sizeLimit;
            mBuffer = new LinkedList<Number>();
        }
        
        public void add(final Number item){
            // Evicts the oldest value before appending, so with a limit of 3, adding 1, 2, 3, 4
            // leaves [2, 3, 4]; nulls are stored and count toward the limit.
            if(mBuffer.size() >= mSizeLimit){
                mBuffer.removeFirst();
            }
            
            mBuffer.add(item);
        }
        
        public int getSize(){
            return mBuffer.size();
        }
        
        /**
         * Get the sum of the buffered values.
         * @return the sum of the buffered values.
         */
        public Number getSum(){
            // Nulls are skipped and an empty buffer gives 0.0; each counted value also increments
            // mCount, which only clear resets.
            double sum = 0d;
            for(Number n: mBuffer){
                if(n != null) {
                    sum += n.doubleValue();
                    mCount++;
                }
            }
            return sum;
        }
        
        /**
         * Get the average of the buffered values.
         * @return the average of the buffered values.
         */
        public Number getAverage(){
            double sum = 0d;
            int count = 0;
            for(Number n: mBuffer){
                // As in getSum, null entries are skipped. An empty buffer
                // gives 0/0 = NaN.
                if(n != null) {
                    sum += n.doubleValue();
                    count++;
                }
            }
            return sum/count;
        }
        
        public void clear() {
            mBuffer.clear();
            mCount = 0;
        }
        
        /**
         * Print detal information about this buffer's current status. 
         */
        public String toString(){
            return mBuffer.toString();
        }
    }

    
    //Bucket implementation. 

    public class Bucket {
    	/**
    	 * Unlimited unless the capacity constructor is used; isFull compares the item count with
    	 * it.
    	 */
    	int mCapacity = Integer.MAX_VALUE;
        Number mLowerBound = 0d;
        Number mUpperBound = 0d;
        List<Object> mItems = new ArrayList<Object>();
        
        int mIndex = 0;
        Number mBucketValue = null;
		Number mEmptyBucketValue = null;
        
		public Bucket(final int capacity) {
			mCapacity = capacity;
		}
		
        /**
         * Capacity stays at Integer.MAX_VALUE here, so isFull only turns true at that many items.
         */
        public Bucket(final int index, final Number minValue, final Number maxValue) {
            mIndex = index;
        	mLowerBound = minValue;
            mUpperBound = maxValue;
        }

        int getIndex() {
			return mIndex;
		}
        
        int getItemCount() {
			return mItems.size();
		}

        /**
         * add and addItem append to the same list; applyBucketValue and the getters below act only
         * on the Row items.
         */
        public void add(Row r){
            mItems.add(r);
        }
        
        public boolean isFull(){
            return mItems.size() >= mCapacity;
        }
        
        public Number getUpperBound(){
            return mUpperBound;
        }
        
        public Number getLowerBound(){
            return mLowerBound;
        }

        public void addItem(final Object item){
            mItems.add(item);
        }
        
		public Number getBucketValue() {
			return mBucketValue;
		}

		/**
		 * An empty bucket keeps the value only in mEmptyBucketValue and leaves mBucketValue
		 * unchanged; otherwise mBucketValue is set and measure 1 of each Row item is overwritten,
		 * skipping non-Row items.
		 */
		public void applyBucketValue(final Number bucketValue) {
       	 	if(mItems == null || mItems.isEmpty()) {
       	 		mEmptyBucketValue = bucketValue;
       	 	} else {
       	 		mBucketValue = bucketValue;
       	 		for(int i = 0; i < mItems.size(); i++) {
       	 			Object o = mItems.get(i);
       	 			if (o instanceof Row) {
       	 				Row r = (Row) o;
       	 				r.setMeasureAt(1, bucketValue);
       	 			}
       	 		}
       	 	}
		}
		
		/**
		 * Reads measure 1 back from each Row, keyed by its accessor's row index; a later row with
		 * the same index overwrites an earlier one, and a row whose read throws FormulaException
		 * is printed and left out.
		 */
		public Map<Integer, Number> getBucketValues(){
			Map<Integer, Number> indexedValues = new HashMap<Integer, Number>();
			if(mItems != null && !mItems.isEmpty()) {
				for(int i = 0; i < mItems.size(); i++) {
					Object o = mItems.get(i);
					if (o instanceof Row) {
						Row row = (Row)o;
						Accessor acc = row.getAccessor();
						try {
							indexedValues.put(acc.getRowIndex(), acc.getMeasure(1));
						} catch (FormulaException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			return indexedValues;
		}

		/**
		 * Same values as getBucketValues, but in a TreeMap so iteration follows ascending row
		 * index.
		 */
		public Map<Integer, Number> getBucketStarts(){
			Map<Integer, Number> indexedValues = new TreeMap<Integer, Number>();
			if(mItems != null && !mItems.isEmpty()) {
				for(int i = 0; i < mItems.size(); i++) {
					Object o = mItems.get(i);
					if (o instanceof Row) {
						Row row = (Row)o;
						Accessor acc = row.getAccessor();
						try {
							indexedValues.put(acc.getRowIndex(), acc.getMeasure(1));
						} catch (FormulaException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			return indexedValues;
		}

		public String toString() {
			return "\nCap: " + mCapacity 
					+ ", min: " + mLowerBound + ", max: " + mUpperBound + "\n" 
					+ mItems.toString();
		}
    	
    }	    	
}

package oracle.xdo.template.online.dms.formula;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A data grid whose rows can also feed a rolling buffer of numbers for running and moving
 * aggregates.
 */
public interface TableDataGrid extends DataGrid {
    /**
     * Get list of rows in data grid
     * 
     * @return list of rows to process
     */
    List<Row> getRows();
    
    /**
     * Initialize data buffer 
     * @param sizeLimit -- size of buffer
     */
    public void initlializeDataBuffer(int sizeLimit);
    
    /*
     * Gets the buffer information
     */
    public DataBuffer getDataBuffer();


    /*
     * Class to represent data buffer used to collect data for aggregation
     */
    public static class DataBuffer {
        /**
         * Buffer for data aggregation
         */
        LinkedList<Number> mBuffer = null;
        
        
         /*
         * capacity of a data buffer for aggregation
         */
        int mSizeLimit = 0;
        /**
         * Counts the non-null values seen by getSum. Nothing here resets it except clear().
         */
        int mCount = 0;
        
        /**
         * Constructor
         */
        public DataBuffer () {
            // Track rolling history though out entire
            mSizeLimit = Integer.MAX_VALUE;
            // Create data buffer 
            mBuffer = new LinkedList<Number>();
        }
        
        /**
         * Constructor with size limit specification
         * @param sizeLimit -- capacity of a bucket
         */
        public DataBuffer (int sizeLimit) {
            // limit the size of history to only consider specified number of 
            // entries running historically
            mSizeLimit = sizeLimit;
            // Create data buffer 
            mBuffer = new LinkedList<Number>();
        }
    
        /**
         * Add state
         * @param item -- an item to add to buffer
         */
        public void add(Number item) {
            // At most one entry is evicted per add, so the size never exceeds the limit once it
            // has been reached.
            if (mBuffer.size() >= mSizeLimit) {
                // if full get rid of an oldest entry
                mBuffer.removeFirst();
            }
            // add the new state at the end of buffer
            mBuffer.add(item);
        }
        
        // Get buffer size as number of states added 
        public int getSize() {
            return mBuffer.size();
        }
        
        /**
         * Null entries are skipped. An empty buffer or one holding only nulls yields 0.0. Each
         * call adds the non-null count to mCount again, so two calls over three values leave
         * mCount at 6.
         */
        public Number getSum(){
            double sum = 0;
            for (Number n: mBuffer){
                if (n != null){
                    sum += n.doubleValue();
                    mCount++;
                }
            }
            return sum;
        }
            
        /**
         * As in getSum, null entries are skipped. An empty buffer gives 0.0 / 0, which is NaN
         * rather than an exception, because the division is in double.
         */
        public Number getAverage(){
            double sum = 0;
            int count = 0;
            for (Number n: mBuffer){
                if (n != null){
                    sum += n.doubleValue();
                    count++;
                }
            }
            return sum / count;
        }
        // Clear buffer -- clean 
        public void clear() {
            // Clearing keeps the size limit, so a buffer built with a limit stays bounded.
            mBuffer.clear();
          mCount = 0;
        }
    }
    
    /**
     * Represents a bucket to specify range of values for evaluation of fixed 
     * bucket aggregates AVERAGE and SUM
     */
    public static class Bucket {

        /**
         * refers to periods that are considered for example LAST 2
         */
        int mCapacity = Integer.MAX_VALUE;
        
        /**
         * Lowere bound for bucket range 
         */
        double mLowerBound = 0;
        
        /**
         * Upper bound for bucket range
         */
        double mUpperBound = 0;

        /**
         * List holding rows for calculation within a specified bucket
         */
        List<Object> mItems = new ArrayList<Object>();

        /**
         * Constructor
         * @param capacity maximum number of items in the bucket
         */
        public Bucket(int capacity) {
            // The bounds keep their default of 0 when this constructor is used.
            mCapacity = capacity;
        }

        /**
         * Tests if bucket is full
         */
        public boolean isFull() {
            // Uses >=, so a bucket of capacity 2 reports full as soon as it holds 2 items.
            return mItems.size() >= mCapacity;
        }

        /**
         * Getter for upper bound of the bucket
         */
        public double getUpperBound() {
            return mUpperBound;
        }

        /**
         * Access to lower bound of the bucket
         */
        public double getLowerBound() {
            return mLowerBound;
        }

        /**
         * Add new item to the bucket
         * @param item objects that are used for aggregate function: Row or formula state for 
         * specific row
         */
        public void addItem(Object item){
            mItems.add(item);
        }
        
        /**
         * Applies bucket value for each row  
         * @param bucketValue value of a bucket
         */
        
        public void applyBucketValue(int bucketValue){
            // Only Row items get the value, and it goes into measure index 1. Other item kinds are
            // left untouched.
            if (mItems != null && !mItems.isEmpty()){
                for (int i = 0; i < mItems.size(); i++){
                    Object o = mItems.get(i);
                    if (o instanceof Row){
                        Row r = (Row)o;
                        r.setMeasureAt(1, bucketValue);
                    }
                    
                }
            }
        }
        /**
         * Constructor with lower/upper bound specification 
         * @param minValue lower bound of the range
         * @param maxValue upper bound of the range
         */
        public Bucket(double minValue, double maxValue) {
            // The capacity keeps its default of Integer.MAX_VALUE when this constructor is used.
            mLowerBound = minValue;
            mUpperBound = maxValue;
        }
        
        @Override
        public String toString(){
            return "\nCap: "+ mCapacity+ ", min: "+mLowerBound + ", max: "+mUpperBound+"\n"+mItems.toString();
        }
    }
}

/*
 * A table view of a DataGrid's rows. The index getters return distinct row or column indices in
 * the order they first appear, and a DataBuffer with a size limit can be created. Two static
 * helpers sort a row list in place and split it into 1-based numbered buckets. createWidthBuckets
 * uses equal-width value ranges, adding open-ended buckets for values outside the range, and
 * createNTileBuckets uses near-equal row counts. main runs both helpers on sample values and
 * prints the results.
 */
package oracle.xdo.template.online.dms.formula.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import oracle.xdo.template.online.dms.formula.BaseDataGrid;
import oracle.xdo.template.online.dms.formula.DataGrid;
import oracle.xdo.template.online.dms.formula.TableDataGrid;

public class TableDataGridImpl extends BaseDataGrid implements
                                                              TableDataGrid {

    DataBuffer mDataBuffer = null;


    public TableDataGridImpl(DataGrid grid) {
        super(grid);
    }

    private List<Integer> makeIndices(boolean isRow) {
        List<Integer> indices = new ArrayList<Integer>();
        // The TreeSet only detects repeats; the list keeps first-seen order, so row indices 2, 0,
        // 2, 1 give [2, 0, 1].
        Set<Integer> exists = new TreeSet<Integer>();
        List<Row> rows = mDataGrid.getTableRows();
        for (Row r : rows) {
            int idx =
                isRow ? r.getAccessor().getRowIndex() :
                r.getAccessor().getColumnIndex();
            boolean success = exists.add(idx);
            if (success)
                indices.add(idx);
        }
        return indices;
    }

    public List<Integer> getRowIndices() {
        return makeIndices(true);
    }

    public List<Integer> getColumnIndices() {
        return makeIndices(false);
    }

    public List<Row> getRows() {
        return mDataGrid.getTableRows();
    }

    public DataBuffer getDataBuffer() {
        // Stays null until initlializeDataBuffer has been called.
        return mDataBuffer;
    }

    /**
     * Each call starts an empty buffer with the given size limit.
     */
    public void initlializeDataBuffer(int sizeLimit) {
        mDataBuffer = new DataBuffer(sizeLimit);
    }

    protected static List<Bucket> createWidthBuckets(List<Row> rows,
                                                     double minValue,
                                                     double maxValue,
                                                     int numBuckets) {

        // When minValue is below maxValue, rows are sorted ascending and buckets start at the
        // smaller value; otherwise both run downward from the larger value. Each row's first datum
        // must be a Number, and rows must not be empty, because get(0) is read below.
        boolean order = (minValue < maxValue);
        if (order)
            Collections.sort(rows);
        else
            Collections.sort(rows, Collections.reverseOrder());
        
        // Populate the bounds.
        double range = Math.abs(maxValue - minValue);
        // For example, a range from 500 to 2000 split into 3 buckets gives a range of 1500 and a
        // width of 500.
        double width = range / numBuckets;
        List<Double> bounds = new ArrayList<Double>();
        Number val = (Number)rows.get(0).getData().get(0);
        Number lastVal = (Number)rows.get(rows.size()-1).getData().get(0);

        // This is true when the first sorted value lies before the start of the range, which
        // requires a leading open-ended bucket.
        boolean over = order ? val.doubleValue() < Math.min(minValue, maxValue) : 
                       val.doubleValue() > Math.max(minValue, maxValue);

        // Both tests include the far end of the range, which the epsilon below keeps out of the
        // regular buckets.
        boolean under = order ? lastVal.doubleValue() >= Math.max(minValue, maxValue) :
                        lastVal.doubleValue() <= Math.min(minValue, maxValue);                        
        // These ±Double.MAX_VALUE sentinels serve as the outer edges of the open-ended buckets.
        double first = order ? -Double.MAX_VALUE : Double.MAX_VALUE;
        double last = order ? Double.MAX_VALUE : -Double.MAX_VALUE;        
        double bound = order ? Math.min(minValue, maxValue) : Math.max(minValue, maxValue);

        if (over)
            bounds.add(first);
        // numBuckets+1 bounds are added, so an ascending range of 500 to 2000 with 3 buckets gives
        // 500, 1000, 1500, 2000.
        for (int i=0; i<=numBuckets; i++) {
             bounds.add(bound);
             bound = order ? bound + width : bound - width;
        }
        if (under) {
            bounds.add(last);
        }
        
        // Create the buckets.
        List<Bucket> buckets = new ArrayList<Bucket>();
        // Each adjacent pair of bounds becomes one bucket, and the epsilon trims the shared edge
        // so that a value on a bound lands in the later bucket. Ascending, 1000 goes to [1000,
        // 1500-ε] rather than [500, 1000-ε].
        for (int i=0; i<bounds.size()-1; i++) {
            Bucket bkt = order ?
                         new Bucket(bounds.get(i), 
                                    bounds.get(i+1)-0.0000001) :
                         new Bucket(bounds.get(i+1)+0.0000001, 
                                    bounds.get(i));   
            buckets.add(bkt);
        }
       
        // Populate the buckets.
        Row unfilled = null;
        // Rows and buckets are in the same order, so a single pass suffices; a row that does not
        // fit the current bucket is held in unfilled and tried against the next bucket.
        Iterator<Row> it = rows.iterator();
        unfilled = it.next();
        for (int i=0; i<buckets.size(); i++) {
            Bucket bkt = buckets.get(i);
            while (true) {
                if (unfilled == null && !it.hasNext())
                    break;
                Row r = (unfilled != null) ? unfilled : it.next();
                Number v = (Number)r.getData().get(0);
                if (v.doubleValue() <= bkt.getUpperBound() &&
                    v.doubleValue() >= bkt.getLowerBound()) {
                    bkt.addItem(r);unfilled=null;
                    if (it.hasNext())
                        continue;
                }
                else unfilled = r;
                break;
            }
        }
        
        // Add the bucket number to each element.
        for (int j=0; j<buckets.size(); j++) {
            Bucket bkt = buckets.get(j);
            bkt.applyBucketValue(j+1);
        }                                     
        
        return buckets;
    }

    public static List<Bucket> createNTileBuckets(List<Row> rows,
                                                  int numBuckets, boolean ascending) {

        // Sort the input accessors.
        if (ascending)
            Collections.sort(rows);
        else Collections.sort(rows, Collections.reverseOrder());
        // For example, 5 rows in 2 buckets give h=2 and r=1, so sizes 3 and 2; in 3 buckets they
        // give h=1 and r=2, so sizes 2, 2 and 1. A numBuckets of 0 throws ArithmeticException.
        int h = rows.size()/numBuckets;
        int r = rows.size()%numBuckets;
        List<Bucket> buckets = new ArrayList<Bucket>();
        for (int i=0; i<numBuckets; i++) {
             // The first r buckets take one extra item.
             int offset = i < r ? 1 : 0;
             buckets.add(new Bucket(h+offset));   
        }

        // Populate the buckets.
        Iterator<Row> iter = rows.iterator();
        // The capacities add up to rows.size(), so filling each bucket in turn uses up every row.
        for (int i=0; i<buckets.size(); i++) {
            Bucket bucket = buckets.get(i);
            while (!bucket.isFull()) {
                 Row nextItem = iter.next();
                 bucket.addItem(nextItem);
            }
        }

        // Add the bucket number to each element.
        for (int i=0; i<buckets.size(); i++) {
            Bucket bkt = buckets.get(i);
            bkt.applyBucketValue(i+1);
        }

        return buckets;
    }

    public static void main(String[] args) {
        
        // Test nTiles, asc/des.
        List<Double> input0 = new ArrayList<Double> (Arrays.asList(new Double[] {
                                                          new Double(91),
                                                          new Double(93),
                                                          new Double(75),
                                                          new Double(83),
                                                          new Double(83)}));
        DataGridImpl dgi0 = new DataGridImpl (input0);
        List<Row> rows0 = dgi0.getTableRows();

        // The same five rows are sorted again in place and renumbered by each call, giving bucket
        // sizes 3 and 2, then 2, 2 and 1.
        List<Bucket> buckets0 = createNTileBuckets(rows0, 2, false);
        System.out.println(buckets0);
        buckets0 = createNTileBuckets(rows0, 3, false);
        System.out.println(buckets0);

        // Test width buckets, ascending and descending.
        List<Integer> vals0 = new ArrayList<Integer>(
                                  Arrays.asList(new Integer[] {
                                                new Integer(1200), new Integer(1150), 
                                                new Integer(1700), new Integer(900), new Integer(900),
                                                new Integer(500),  new Integer(480), 
                                                new Integer(2000), new Integer(1800), new Integer(1000)
                                             }));


        List<Double> vals = new ArrayList<Double> ();
        for (Integer v : vals0)
             vals.add(new Double(v.doubleValue()));

        DataGridImpl dgi = new DataGridImpl (vals);
        List<Row> rows = dgi.getTableRows();

        List<Integer> priorities = new ArrayList<Integer>();
        priorities.add(2);
        priorities.add(null);
        priorities.add(3);
        priorities.add(1);

        // Map output.
        Map<Integer, Integer> seqMap = new TreeMap<Integer, Integer>();
        // Maps each non-null priority to its list position; TreeMap iteration then lists the
        // positions in priority order, so 2, null, 3, 1 prints 3, 0, 2.
        for (int i=0; i<priorities.size(); i++) {
             Integer p = priorities.get(i);
             if (p != null) {
                 int k = p.intValue();
                 seqMap.put(k, i);
             }
        }
        int h = 0;
        int[] mSortSequence = new int[seqMap.size()];
        for (Map.Entry<Integer, Integer> ent : seqMap.entrySet())
             mSortSequence[h++] = ent.getValue();

        for (int i=0; i<mSortSequence.length; i++)
             System.out.println(mSortSequence[i]);

        // With a min of 2000 and a max of 500, the descending path runs with width 500 and bounds
        // 2000, 1500, 1000, 500.
        List<Bucket> bks1 = createWidthBuckets(rows, 2000, 500, 3);
         System.out.println("\nDescending case: "+bks1);

        // Here the list is re-sorted ascending and the bounds are 500, 1000, 1500, 2000.
        List<Bucket> bks2 = createWidthBuckets(rows, 500, 2000, 3);
         System.out.println("\nAscending case: "+bks2);

    }
}

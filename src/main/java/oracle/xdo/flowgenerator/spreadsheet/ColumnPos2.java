/*
 * Maps cell boxes, given as a floating-point x and width on a page, to whole spreadsheet columns
 * and computes the column boundaries. addColumn interns each cell so that identical cells share
 * one ColumnData. It chains the cell into two hash maps, one keyed by start X and one by end X,
 * and links it to the adjoining cell before it and to a parent cell. getNumbers then runs a fixed
 * sequence of passes that find parents, correct spans, assign first and last column numbers,
 * number negative-span cells and size each column through ColumnWidth, and returns the boundary
 * positions. calcColInfo turns any x and width into a start column and span against those
 * boundaries, caching results per argument pair and per interned cell.
 */
package oracle.xdo.flowgenerator.spreadsheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import oracle.xdo.XDORuntimeException;
import oracle.xdo.common.log.Logger;

/**
 * This class is used to convert from floating point position of a cell on a page to the physical column position.
 * Input is the cell's x position, w (width), spanCol (how many columns the cell spans), D type (Text/Table/Rectangle)
 * and index.
 * Index is a unique number given to a cell which differentiates the cell from other cells which may have the same x, x2
 * but different content.
 * After inputting the above data, a finalization process is ran, which finalizes the column no., after which
 * the physical column positions can then be determined with the calcColInfo() method.
 *
 * getNumbers() must be called before calling calcColInfo().
 */
public class ColumnPos2 implements ColumnPosIntf {
    private static final boolean sIsDebug = false;  // Change this for debugging only.
  
    /**
     * Bit flags OR-ed into ColumnData.mHasGap and ColAndGap.mHasGap; a cell can carry both, so
     * mHasGap ranges from 0 to 3.
     */
    private static final int GAP_LEFT = 1;
    private static final int GAP_RIGHT = 2;
    /**
     * Column titles for the comma-separated rows that printAsStr builds, one title per formatted
     * field in the same order.
     */
    private static final String sHeader = "Count, ID,   X   ,   W   ,CS1,CS2,Co1,Co2,C2F,Chd,PRV,NXT,Parent";
    /**
     * Default result of calcColInfo(x, width) before a boundary is found; it is one shared
     * instance.
     */
    private static final ColumnPos.ColInfo sColInfoNull = new ColumnPos.ColInfo(-1, -1);

    /**
     * Index 0 maps each start X and index 1 each end X to the newest cell with that key; older
     * cells with the same key follow through ColumnData.mNextInMap. Cells added with a span of 0
     * or less are kept out, and p5UpdateNegSpanCell adds the negative ones later.
     */
    private HashMap<Float, ColumnData>[] mMap;
    // Intern so that for every instance of an equal ColumnData object, it is referring to the same object.
    // mMap contains references to ColumnData as well.
    private HashMap<ColumnData, ColumnData> mCDIntern;
    /**
     * Also the width a zero- or negative-width cell is given in ColumnData.init, the edge
     * tolerance in findMatchingX1X2 and the smallest margin that counts as an extra column in
     * countColSpanFromChildren.
     */
    private float mMinColumnWidth = 3;  // Unit is PS point Min. column width.
    /**
     * Only positive values take effect; ColumnWidth uses it to cap the limited width of a column.
     */
    private float mMaxColumnWidth = -1; // Unit is PS point Max. column width.  Default is no max width.
    /**
     * Column boundaries from getNumbers, ascending and starting at 0; null until the passes have
     * run, which is how getNumbers decides whether to run them.
     */
    private Float[] mArray;
    /**
     * Results of calcColInfo(x, width), keyed by x + (x + width) * 1000.
     */
    private HashMap<Double, ColumnPos.ColInfo> mColInfoCache;
    /**
     * Per-column widths that turn column numbers into boundary positions.
     */
    private ColumnWidth mColWidth;
    private float mDefaultColumnWidth = 48;  // Unit is PS point.
    /**
     * Unique cells in the order addColumn first saw them; a cell's mIndex is its position here,
     * and cpIndex arguments refer to that position.
     */
    private ArrayList<ColumnData> mCDOrder;
    /**
     * Sorted keys of mMap[0] and mMap[1], built lazily; null means they must be rebuilt.
     */
    private Float[][] mSortedArrayMap;
    /**
     * A rejected duplicate kept for re-initialisation by the next createColumnData call, or null.
     */
    private ColumnData mSpareCD;

    /**
     * Event flow.
     * addColumn(x, w, spanCol, dtype, cpIndex)* ==> getNumbers() ==> calcColInfo()*
     * After this, no more addColumn() calls are allowed.
     */
    public ColumnPos2() {
        mCDOrder = new ArrayList<ColumnData>(128);
        mCDIntern = new HashMap<ColumnData, ColumnData>(128);
        mColInfoCache = new HashMap<Double, ColumnPos.ColInfo>(128);

        mColWidth = new ColumnWidth();

        // Java cannot create generic arrays, so a raw HashMap array is created and used through
        // the field's declared type.
        mMap = new HashMap[2];
        mMap[0] = new HashMap<Float, ColumnData>(128);  // Create one entry per X of a cell
        mMap[1] = new HashMap<Float, ColumnData>(128);  // Create one entry per X + W of a cell
    }
    
    /**
     * Returns the object to its newly built state so a new set of cells can be added; the minimum,
     * maximum and default widths set earlier are kept, and ColumnWidth keeps its own minimum and
     * maximum.
     */
    public void reset() {
        mColWidth.clear();
        mMap[0].clear();
        mMap[1].clear();
        mCDIntern.clear();
        mColInfoCache.clear();
        mArray= null;
        
        mCDOrder.clear();
        
        mSortedArrayMap = null;
        mSpareCD = null;
    }
    
    /**
     * Builds a deep copy in two rounds: each interned ColumnData is first copied with its links
     * still pointing at the originals, then every link is rewritten through old2NewCD, so the
     * copy's neighbour, parent, child and chain links all point at copied cells.
     */
    public ColumnPosIntf duplicate() {
        HashMap<ColumnData, ColumnData> old2NewCD = new HashMap<ColumnData, ColumnData>();

        ColumnPos2 result = new ColumnPos2();
        
        result.mMinColumnWidth = mMinColumnWidth;
        result.mMaxColumnWidth = mMaxColumnWidth;
        result.mDefaultColumnWidth = mDefaultColumnWidth;
        
        result.mCDIntern = new HashMap<ColumnData, ColumnData>();
        for(ColumnData cd: mCDIntern.values()) {
            ColumnData newCD = cd.partialDuplicate(result);
            old2NewCD.put(cd, newCD);
        }
        
        // Now that all ColumnData elements are created, we can do a full copy.
        for(ColumnData cd: mCDIntern.values()) {
            ColumnData newCD = old2NewCD.get(cd);
            newCD.resolveLinks(old2NewCD); // resolve links to previous and next columnData entries.
            result.mCDIntern.put(newCD, newCD);
        }
        
        // ColumnWidth copies its lists shallowly, but setColumnWidth replaces entries instead of
        // changing them, so later width updates in one copy do not show in the other.
        result.mColWidth = mColWidth.duplicate();

        for(int mmIdx=0; mmIdx < mMap.length; mmIdx++) {
            result.mMap[mmIdx] = new HashMap<Float, ColumnData>();
            for(Float f: mMap[mmIdx].keySet()) {
                // Only the chain heads are stored in the maps; the rest of each chain comes over
                // through the rewritten mNextInMap links.
                result.mMap[mmIdx].put(f, old2NewCD.get(mMap[mmIdx].get(f)));
            }
        }
        // The boundaries are copied, so getNumbers() on the copy reruns the passes only if they never ran.
        result.mArray= (mArray == null ? null : mArray.clone());
        
        result.mCDOrder = new ArrayList<ColumnData>();
        for(ColumnData cd: mCDOrder) {
            result.mCDOrder.add(old2NewCD.get(cd));
        }
        
        // We will now duplicate the ColumnInfo objects in mColInfoCache.
        result.mColInfoCache = new HashMap<Double, ColumnPos.ColInfo>(128);
        for(Double df: mColInfoCache.keySet()) {
            result.mColInfoCache.put(df, mColInfoCache.get(df).duplicate());
        }
        
        // The copy starts without a spare and allocates a fresh ColumnData on its first add.
        result.mSpareCD = null;
        
        return result;
    }

    /**
     * Default column width in PS points.
     */
    public void setDefaultColumnWidth(float defaultColumnWidth) {
        // Used as the unit for turning distances into column counts in p4 and p5, and doubled as
        // the threshold for marking a gap; it must be set before getNumbers to have any effect.
        mDefaultColumnWidth = defaultColumnWidth;
    }

    /**
     * Forwarded to ColumnWidth as well; ColumnData.init reads the value current when a cell is
     * created, so it must be set before cells are added to affect zero-width cells.
     */
    public void setMinColWidth(float minColWidth) {
        mMinColumnWidth = minColWidth;
        mColWidth.setMinColumnWidth(minColWidth);
    }

    /**
     * Stored here and in ColumnWidth, where a positive value caps each column's limited width;
     * zero or a negative value leaves the widths uncapped.
     */
    public void setMaxColWidth(float maxColWidth) {
        mMaxColumnWidth = maxColWidth;
        mColWidth.setMaxColumnWidth(maxColWidth);
    }
    
    /**
     * Returns the stored ColumnData equal to src and stores src if there is none; when an equal
     * one already exists, src becomes the spare that the next createColumnData call re-initialises
     * instead of allocating.
     */
    private ColumnData internCD(ColumnData src) {
        ColumnData result = mCDIntern.get(src);
        if(result == null) {
            mCDIntern.put(src, src);
            result = src;
            mSpareCD = null;
        } else {
            // Will re-use object for another column.
            mSpareCD = src;
        }
        return result;
    }
    
    /**
     * Recycles the spare when there is one, so a run of duplicate cells allocates no new objects;
     * the spare field is cleared in both cases.
     */
    private ColumnData createColumnData(float x, float w, int spanCol, int dtype, int cpIndex) {
        ColumnData result = null;
        if(mSpareCD != null) {
            // Re-use spare
            mSpareCD.init(this, x, w, spanCol, dtype, cpIndex);
            result = mSpareCD;
        } else {
            // Create new
            result = new ColumnData(this, x, w, spanCol, dtype, cpIndex);
        }
        mSpareCD = null;
        return result;
    }
    
    /**
     * Returns its argument unchanged, so map keys and edge comparisons use the exact float values
     * and two edges match only when they are equal.
     */
    private final float floatRound(float f) {
        // No rounding is applied.
        return f;
    }

    /**
     * Pushes cd onto the front of its X chain and its X2 chain: the map keeps the newest cell per
     * key, and cd's mNextInMap slot points at the cell it displaced, so a walk from the map value
     * visits every cell with that key, newest first.
     */
    private void addToMap(ColumnData cd, Float f1, Float f2) {
        ColumnData oldCD = mMap[0].put(f1, cd);
        if(oldCD != null) {
            cd.mNextInMap[0] = oldCD;
        }
        oldCD = mMap[1].put(f2, cd);
        if(oldCD != null) {
            cd.mNextInMap[1] = oldCD;
        }
    }

    /**
     * Input column data to this object.
     */
    public int addColumn(float x, float w, int spanCol, int dtype, int cpIndex) {
        // Returns the mIndex of the interned cell, so adding a cell equal to an earlier one (same
        // X, X2, original span, type and cpIndex) returns the earlier index and changes nothing
        // else.
        ColumnData cd = createColumnData(x, w, spanCol, dtype, cpIndex);
        ColumnData icd = internCD(cd);
        if(icd == cd) {
            // cpIndex is read as the mIndex of an already added parent; out-of-range values,
            // negatives included, leave the parent unset for p0UpdateParents to find.
            if((cpIndex >= 0) && (cpIndex < mCDOrder.size())) {
                cd.setParent(mCDOrder.get(cpIndex));
            }
            // mIndex equals the cell's position in mCDOrder, which later cpIndex values and the
            // idx of setContentWidth refer to.
            cd.mIndex = mCDOrder.size();

		// Must run after setParent, because it links only to a cell with the same parent, and
		// before the add, so that only earlier cells are scanned.
		cd.updatePrevious(mCDOrder, mMinColumnWidth);
            
            mCDOrder.add(cd);

            // Note: cells with a non-positive spanCol are not displayed and therefore
            // they should not be processed.
            if(spanCol > 0) {
                // Update mMap with information of the cell.
                // Each cell would be processed twice, once for the cell's start X and once for the cell's end X.
                // hence, one cell becomes two entries in mMap.
                addToMap(cd, cd.mRoundX, cd.mRoundX2);
            }

        }

        return icd.mIndex;
    }
    
    /**
     * setContentWidth
     */
    public void setContentWidth(int idx, float width) {
        // Unknown indexes and widths at or below the minimum column width are ignored; the content
        // width only grows, and ColumnWidth.update later uses whichever is larger, the cell width
        // or the content width.
        if((idx < 0) || (idx >= mCDOrder.size()) || (width <= mMinColumnWidth)) {
            return;
        }
        ColumnData cd = mCDOrder.get(idx);
        if((cd != null) && (cd.mContentWidth < width)) {
            cd.mContentWidth = width;
            // Update the parent's content width only when not a table
            if(cd.mDType != 8) {
                // Find parent table
                ColumnData p = cd.mParent;
                // Walks up to the nearest ancestor of type 8, the type dtypeToStr shows as a
                // container, and raises only its content width; the ancestors in between are left
                // unchanged.
                while(p != null) {
                    if(p.mDType == 8) {
                        if(p.mContentWidth < width) {
                            p.mContentWidth = width;
                        }
                        break;
                    }
                    p = p.mParent;
                }
            }
        }
    }

    /**
     * Both sorted key arrays are built together on first use and shared by every pass;
     * p5UpdateNegSpanCell sets mSortedArrayMap to null after adding keys, so the next call
     * rebuilds them.
     */
    private Float[] getCachedExtractAndSortMap(int idx) {
        if(mSortedArrayMap == null) {
            mSortedArrayMap = new Float[2][];
            mSortedArrayMap[0] = extractAndSort(0);
            mSortedArrayMap[1] = extractAndSort(1);
        }
        return mSortedArrayMap[idx];
    }
    
    /**
     * Copies the distinct keys of one map into an array sorted ascending, so the passes can visit
     * positions from left to right; an empty map gives an empty array.
     */
    private Float[] extractAndSort(int idx) {
        Set<Float> set = mMap[idx].keySet();
        Iterator<Float> iter = set.iterator();
        int n = set.size();
        Float[] array = new Float[n];
        int i = 0;
        while(iter.hasNext()) {
            array[i] = iter.next();
            i++;
        }
        Arrays.sort(array);
        return array;
    }
    
    /**
     * p2CalcColumnNo1
     */
    private void p2CalcColumnNo1() {
        // Assigns first columns, visiting cells in ascending X; any cell ending at a given X
        // starts further left, since X2 is always greater than X, so it has already been visited
        // and may carry a last column to follow on from.
        Float[] array0 = getCachedExtractAndSortMap(0);
        
        int p2Count = 0;

        for(int i=0; i < array0.length; i++) {
            ColumnData cd = mMap[0].get(array0[i]);
            while(cd != null) {
                // Only cells without a first column are numbered; setColumnNo1 may also fix the
                // last column as the first column plus span minus one.
                if(cd.getColumnNo1() < 0) {
                    boolean notFound = true;
                    ColumnData p = cd;
                    // Find previous CD in a parent which matches the X of the CD.
                    while((p != null) && notFound && (p.mRoundX.equals(cd.mRoundX))) {
                        int idx2;
                        // A previous cell without a last column cannot anchor the number, so the
                        // search moves up to the parent, but only while the parent starts at the
                        // same X.
                        if((p.mPrev == null) || ((p.mPrev.getColumnNo2() < 0))) {
                            p = p.mParent;
                            continue;
                        } else {
                            idx2 = p.mPrev.getColumnNo2();
                            // E.g. a previous cell ending in column 4 puts this cell's first
                            // column at 5.
                            cd.setColumnNo1(idx2 + 1);
                            p2Count++;
                            notFound = false;
                        }

                        // Now look further in the parent whether if there is another previous CD which matches that just found
                        // but covers more columns.
                        ColumnData parent = p.getParent();
                        if(parent != null) {

                            // Children ending exactly at this X with a higher last column push the
                            // first column further right; e.g. siblings ending in columns 4 and 6
                            // give 7.
                            for(ColumnData child: parent.mChildren) {
                                float x2 = child.mRoundX2;
                                // A child of the parent which ends at the X of the CD being processed
                                // and covers more columns is a better result.
                                if((child != null) && (x2 == cd.mRoundX.floatValue()) &&
                                   (child.getColumnNo2() > idx2)) {
                                    idx2 = child.getColumnNo2();
                                    cd.setColumnNo1(idx2 + 1);
                                }
                            }
                        }
                    }
                    if(notFound) {
                        // Now find a column to match, disregarding parents.
                        ColumnData prevCD = findMap1(cd.mRoundX); // finds a CD whose X2 equals the X of the CD being processed.
                            
                        // findMap1 prefers the narrowest single-span cell ending here; if that
                        // cell has no last column yet, this cell stays unnumbered.
                        if(prevCD != null) {
                            if(prevCD.getColumnNo2() >= 0) {
                                cd.setColumnNo1(prevCD.getColumnNo2() + 1);
                                p2Count++;
                            }
                        } else {
                            // When nothing ends at this X, a cell that starts nearer the page edge
                            // than the minimum width takes column 0 and any other cell takes
                            // column 1; with the default minimum of 3, X = 2 gives 0 and X = 36
                            // gives 1.
                            if(cd.mRoundX < mMinColumnWidth) {
                                cd.setColumnNo1(0);
                                p2Count++;
                            } else {
                                cd.setColumnNo1(1);
                                p2Count++;
                            }
                        }                            
                    }
                }
                cd = cd.mNextInMap[0];
            }
        }
    }

    /**
     * True when the two values differ by at most 0.001.
     */
    private static boolean catchIt(float v1, float v2) {
        return (Math.abs(v1 - v2) <= 0.001);
    }
    
    /**
     * p3CalcColumnNo2
     */
    private void p3CalcColumnNo2() {
        // Sets last columns in ascending X2 order: a cell that still lacks one, or has a right
        // gap, ends one column before the lowest first column of a cell starting at its X2, or
        // else takes the last column of a cell ending at the same X2.
        Float[] array1 = getCachedExtractAndSortMap(1);

        int p3Count = 0;

        for(int i=0; i < array1.length; i++) {
            ColumnData cd = mMap[1].get(array1[i]);
            
            while(cd != null) {
                if((cd.isColumnNo2Set()) && (!cd.hasRightGap())) {
                    // Column No2 is already set.
                    // If no right gap, then ColumnNo2 is correct and no need to check further.
                    cd = cd.mNextInMap[1];
                    continue;
                }
                // findMap0 returns the cell starting exactly at this X2 with the lowest first
                // column, so this cell ends just before its leftmost right-hand neighbour.
                ColumnData nextCD = findMap0(cd.mRoundX2);

                if(nextCD == null) {
                    // No found.  Try to find a CD with X2 = mRoundX2.
                    ColumnData paralCD = findMap1a(cd.mRoundX2);

                    // The walk starts at the narrowest cell with a set last column and follows the
                    // chain from there; the first cell whose set last column exceeds both this
                    // cell's last and first columns is adopted.
                    while(paralCD != null) {
                        if((cd.getColumnNo2() < paralCD.getColumnNo2()) &&
                           (paralCD.isColumnNo2Set()) &&
                           (cd.getColumnNo1() < paralCD.getColumnNo2())) {
                            cd.setColumnNo2(paralCD.getColumnNo2());
                            p3Count++;
                            break;
                        }
                        paralCD = paralCD.mNextInMap[1];
                    }
                } else {
                    // Found it, so adjust accordingly.
                    if(cd.getColumnNo2() > nextCD.getColumnNo1() - 1) {
                        // strange.
                    } else {
                        // E.g. a neighbour starting in column 8 sets this cell's last column to 7;
                        // a last column already beyond 7 is left as it is.
                        cd.setColumnNo2(nextCD.getColumnNo1() - 1);
                        p3Count++;
                    }
                }
                cd = cd.mNextInMap[1];
            }
        }
    }

    /**
     * p4FinalCorrectionColumnNo
     */
    private void p4FinalCorrectionColumnNo() {
        // Handles cells that p3 left without a set last column or with a right gap: first it looks
        // at cell ends between this cell's X and X2, then, for right-gap cells, at positions past
        // X2, and finally it keeps the result within a containing ancestor.
        Float[] array1 = getCachedExtractAndSortMap(1);

        int p4Count = 0;

        for(int i=0; i < array1.length; i++) {
            ColumnData cd = mMap[1].get(array1[i]);

            while(cd != null) {
                if((cd.isColumnNo2Set()) && (!cd.hasRightGap())) {
                    cd = cd.mNextInMap[1];
                    continue;
                }

                boolean found = false;

                // If going to the left, is there a position which matches the last column of a previous CD matching the
                // CD being processed's current last column?
                // This would imply the CD's right end portion is in a row above it.
                for(int idx=i-1; (idx >= 0) && (!found);idx--) {
                    Float newX2 = array1[idx];
                    // Only cell ends strictly inside this cell count; reaching one at or left of X
                    // stops the leftward search.
                    if(cd.mRoundX >= newX2) {
                        break;
                    }

                    ColumnData paralCD = findMap1a(newX2);
                    if(paralCD == null) {
                        continue;
                    }

                    // When found a position to the left, adjust
                    if((cd.getColumnNo2() < paralCD.getColumnNo2()) &&
                       (paralCD.isColumnNo2Set())) {
                        int inc = 0;
                        // If the gap is less than defaultColumnWidth and this is not the last position,
                        // subtract one column when the CD starts to the right of the matching CD.
                        // Otherwise, add one column per defaultColumnWidth of gap (at least one).
                        if(((i + 1) < array1.length) && ((cd.mRoundX2 - paralCD.mRoundX2) < mDefaultColumnWidth)) {
                            if(cd.mRoundX > paralCD.mRoundX) {
                                inc = -1;  // Means subtract by one.
                            }
                        } else {
                            inc = (int)((cd.mRoundX2 - paralCD.mRoundX2)/mDefaultColumnWidth);
                            if(inc <= 0) {
                                inc += 1;
                            }
                        }
                        // Even after adjustment, if ColumnNo1 is larger than ColumnNo2, then make ColumnNo2 the same as ColumnNo1.
                        if(cd.getColumnNo1() <= paralCD.getColumnNo2() + inc) {
                            cd.setColumnNo2(paralCD.getColumnNo2() + inc);
                        } else {
                            cd.setColumnNo2(cd.getColumnNo1());
                        }
                        p4Count++;
                        found = true;
                    }
                }

                // If going to the right, is there a position which matches the first column of a next CD matching the
                // CD being processed's current first column?
                if((!found) && (cd.hasRightGap())) {
                    // Searches the positions right of X2: a cell starting at one of them fixes the
                    // last column just before its first column; otherwise a cell ending there with
                    // a larger set last column is adopted. The positions are cell ends but are
                    // also used as start keys.
                    for(int idx1 = i+1; (idx1 < array1.length) && (!found); idx1++) {
                        Float newX2 = array1[idx1];
                        ColumnData nextCD = findMap0(newX2);
                        if((nextCD != null) &&
                           (cd.getColumnNo2() <= nextCD.getColumnNo1() - 1)) {
                            cd.setColumnNo2(nextCD.getColumnNo1() - 1);
                            p4Count++;
                            found = true;
                            break;
                        }
                        ColumnData paralCD = findMap1a(newX2);
                        if(paralCD == null) {
                            continue;
                        }
                        if((cd.getColumnNo2() < paralCD.getColumnNo2()) &&
                           (paralCD.isColumnNo2Set())) {
                            cd.setColumnNo2(paralCD.getColumnNo2());
                            p4Count++;
                            found = true;
                            break;
                        }
                    }
                }

                if(found) {
                    // Make sure that the columnNo found does not span over the parent's width if its number is less than the
                    // parent's columnNo2.
                    ColumnData parent = cd.getParent();
                    // Only the first ancestor with a set last column below this cell's, and whose
                    // X2 is not left of this cell's X2, clamps it; the walk stops there.
                    while(parent != null) {
                        if((parent.isColumnNo2Set()) &&
                           (cd.getColumnNo2() > parent.getColumnNo2()) &&
                           (cd.mRoundX2 <= parent.mRoundX2)) {
                            cd.setColumnNo2(parent.getColumnNo2());
                            break;
                        }
                        parent = parent.getParent();
                    }
                }

                cd = cd.mNextInMap[1];
            }
        }
    }

    /**
     * Clamps cd and all its descendants into [col1, col2] depth first and reports whether any
     * number changed; a cell without a first column is skipped along with its subtree.
     */
    private boolean columnNoIntegrityFix(ColumnData cd, int col1, int col2) {
        boolean result = false;

        if(cd.getColumnNo1() < 0) {
            return result;
        }

        for(ColumnData child: cd.mChildren) {
            if(columnNoIntegrityFix(child, col1, col2)) {
                result = true;
            }
        }
        // First columns only rise and last columns only fall; e.g. a child at 2..9 under a parent
        // at 3..7 becomes 3..7.
        if(cd.getColumnNo1() < col1) {
            cd.setColumnNo1(col1);
            result = true;
        }
        if(cd.getColumnNo2() > col2) {
            cd.setColumnNo2(col2);
            result = true;
        }

        return result;
    }

    /**
     * At this point, all ColumnNo columns must be completed with valid value.
     * Check the integrity of the column no. to make sure that the columns being checked and fixed are all valid.
     */
    private void p4FinalIntegrityCheck() {
        Float[] array1 = getCachedExtractAndSortMap(1);

        int p4Count = 0;
        
        for(int i=0; i < array1.length; i++) {
            ColumnData cd = mMap[1].get(array1[i]);

            while(cd != null) {
                // getColumnNo2 may derive the last column from the first column and span here, and
                // the range read this way bounds the cell's children.
                int col1 = cd.getColumnNo1();
                int col2 = cd.getColumnNo2();

                // This recursive call ensures that the column no of the CDs of the children lie within the col1 and col2
                // of the parent.  If not, it is fixed here.
                if(columnNoIntegrityFix(cd, col1, col2)) {
                    p4Count++;
                }
                
                cd = cd.mNextInMap[1];
            }
        }
    }
    
    /**
     * Searches src's subtree for a cell other than cd that has both column numbers and a span of
     * at least 1, and whose X and X2 each lie within the minimum width of cd's: src itself first,
     * then the direct child with the widest column range, then depth first through the children,
     * returning the first hit or null.
     */
    private ColumnData findMatchingX1X2(ColumnData cd, ColumnData src) {
        ColumnData result = null;

        if((cd != src) &&
           (Math.abs(cd.mRoundX.floatValue() - src.mRoundX.floatValue()) <= mMinColumnWidth) &&
           (Math.abs(cd.mRoundX2.floatValue() - src.mRoundX2.floatValue()) <= mMinColumnWidth) &&
           (src.getColumnNo1() >= 0) &&
           (src.getColumnNo2() >= 0) &&
           (src.getSpanCol() >= 1)) {
            return src;
        }

        if(src.mChildren.size() <= 0) {
            return result;
        }

        int maxSpan = -1;

        for(int i=0; i < src.mChildren.size(); i++) {
            ColumnData child = src.mChildren.get(i);
            if((cd != child) &&
               (Math.abs(cd.mRoundX.floatValue() - child.mRoundX.floatValue()) <= mMinColumnWidth) &&
               (Math.abs(cd.mRoundX2.floatValue() - child.mRoundX2.floatValue()) <= mMinColumnWidth) &&
               (child.getColumnNo1() >= 0) &&
               (child.getColumnNo2() >= 0) &&
               (child.getSpanCol() >= 1)) {
                // If not larger, skip.
                if(maxSpan >= child.getColumnNo2() - child.getColumnNo1()) {
                    continue;
                }
                maxSpan = child.getColumnNo2() - child.getColumnNo1();
                result = child;
            }
        }
 	    // The search goes deeper only when no direct child matches, so a nearer match wins over
 	    // one further down.
 	    if (result == null) {
		for(int i=0; i < src.mChildren.size(); i++) {
		    ColumnData child = src.mChildren.get(i);
		    if(cd != child) {
			result = findMatchingX1X2(cd, child);
			if(result != null) {
			    return result;
			}
		    }
		}
	    }

        return result;
    }
    
    /**
     * p5UpdateNegSpanCell
     */
    private void p5UpdateNegSpanCell() {
        // Numbers cells added with a negative span, which stayed out of mMap and so were skipped
        // by all earlier passes, by borrowing from an ancestor with span 1 or from a matching cell
        // below, and otherwise by estimating from nearby positions.
        Float[] array0 = getCachedExtractAndSortMap(0);
        Float[] array1 = getCachedExtractAndSortMap(1);

        Iterator<ColumnData> iter1 = mCDIntern.keySet().iterator();
        while(iter1.hasNext()) {
            ColumnData cd = iter1.next();
            if(cd.getSpanColOriginal() < 0) {
                // Try to find any other ColumnData which would match X and X2 and get the columnNo1 and columnNo2
                // from there.
                boolean found = false;
                ColumnData parent = cd;
                while((parent != null) && (!found)) {
                    // Starting from cd itself, a cell with a first column and span 1 lends its
                    // numbers directly; otherwise findMatchingX1X2 searches its subtree, and the
                    // walk moves up one ancestor per round.
                    if((parent.getColumnNo1() >= 0) &&
                       (parent.getSpanCol() == 1)) {
                            cd.setColumnNo1(parent.getColumnNo1());
                            // The last column only grows; a cell still at -1 takes the lender's
                            // last column.
                            if(parent.getColumnNo2() > cd.getColumnNo2()) {
                                cd.setColumnNo2(parent.getColumnNo2());
                            }
                            found = true;
                            break;
                    } else {
                        ColumnData matchCD = findMatchingX1X2(cd, parent);
                        if(matchCD != null) {
                            cd.setColumnNo1(matchCD.getColumnNo1());
                            if(matchCD.getColumnNo2() > cd.getColumnNo2()) {
                                cd.setColumnNo2(matchCD.getColumnNo2());
                            }
                            found = true;
                        }
                    }
                    parent = parent.mParent;
                }
                if(!found) {
                    // No lender was found, so the columns are estimated from the cells at or
                    // before this cell's edges.
                    p5UpdateNegSpanCell01(cd, array0, array1);
                }
                if((cd.getColumnNo1() < 0) ||
                   (cd.getColumnNo2() < 0)) {
                    // Numbers that stay negative are logged and left in place.
                    Logger.log(this, "p5UpdateNegSpanCell failed on " + cd.getID(), Logger.EXCEPTION);
                }
            }
        }

        // Re-compute the map for the negative span cells which were re-calculated since
        // mMap may be used again for other operations.
        iter1 = mCDIntern.keySet().iterator();
        while(iter1.hasNext()) {
            ColumnData cd = iter1.next();
            if(cd.getSpanColOriginal() < 0) {
                // Only now do negative-span cells join the chains, so the later width pass and
                // p6MakeColInfo include them.
                addToMap(cd, cd.mRoundX, cd.mRoundX2);
            }
        }

        mSortedArrayMap = null; // force recomputation.
    }

    /**
     * p5UpdateNegSpanCell01
     */
    private void p5UpdateNegSpanCell01(ColumnData cd, Float[] array0, Float[] array1) {
        // Among the cells starting at the same X, the one with the same X2 and the widest column
        // range lends both numbers; e.g. candidates covering 2..3 and 2..5 give 2..5.
        ColumnData first = mMap[0].get(cd.mRoundX);
        ColumnData result = null;
        ColumnData p = first;
        int cspanP = -1;
        while(p != null) {
            if(p.getColumnNo2() >= 0) {
                int cspan = p.getColumnNo2() - p.getColumnNo1() + 1;
                if((cd.mRoundX2.equals(p.mRoundX2)) &&
                   (cspan > cspanP)) {
                    result = p;
                    cspanP = cspan;
                }
            }
            p = p.mNextInMap[0];
        }

        if(result != null) {
            cd.setColumnNo1(result.getColumnNo1());
            cd.setColumnNo2(result.getColumnNo2());
        } else {
            // Cells share this X but none ends at X2, so the first column becomes the largest
            // first column among them.
            if(first != null) {
                // Find the biggest columnNo1 among all matching positions.
                p = first;
                int col1 = -1;

                while(p != null) {
                    if(p.getColumnNo1() > col1) {
                        col1 = p.getColumnNo1();
                        cd.setColumnNo1(col1);
                    }
                    p = p.mNextInMap[0];
                }
            } else {
                // No cell starts at this X: take the nearest start position at or left of it, or
                // the first position if X lies left of all of them.
                int idx = Arrays.binarySearch(array0, cd.mRoundX);
                if(idx < 0) {
                // Position just before the insertion point.
                int res = -2 - idx;
                // binarySearch returns -(insertion point) - 1, so -2 - idx is the insertion point
                // minus one; e.g. idx = -4 gives 2, and idx = -1 gives -1, which is raised to 0.
                if(res < 0) {
                    res = 0;
                } else if(res >= array0.length) {
                    res = array0.length - 1;
                }                 
                idx = res;
                }
                
                if((idx >= 0) && (idx < array0.length)) {
                    first = mMap[0].get(array0[idx]);
                    p = first;
                    float diff = Float.MAX_VALUE;
                    result = null;
                    // All cells in this chain share the key X, so the first one, the newest, is
                    // kept.
                    while(p != null) {
                        if(Math.abs(p.mRoundX.floatValue() - cd.mRoundX.floatValue()) < diff) {
                            result = p;
                            diff = Math.abs(p.mRoundX.floatValue() - cd.mRoundX.floatValue());
                        }
                        p = p.mNextInMap[0];
                    }
                    if(result != null) {
                    // Steps back one column per full default width between the two starts: with
                    // default 48, a neighbour at X = 100 in column 5 and this cell at X = 10 give
                    // 5 - (int)(90.5 / 48) = 4; the result stays between 0 and the neighbour's
                    // column, so a cell right of the neighbour keeps the neighbour's column.
                    int c1 = result.getColumnNo1() - (int)((result.mRoundX - cd.mRoundX + 0.5f)/mDefaultColumnWidth);
                        if(c1 < 0) {
                            c1 = 0;
                        } else if(c1 > result.getColumnNo1()) {
                            c1 = result.getColumnNo1();
                        }
                        cd.setColumnNo1(c1);
                    }
                } else {
                    // Reached only when no start position exists, because the empty array leaves
                    // idx at 0 and fails the range check; the first column is X divided by the
                    // default width, rounded, e.g. X = 100 with 48 gives 2.
                    int col1 = (int)(0.5f + cd.mRoundX / mDefaultColumnWidth);
                    cd.setColumnNo1(col1);
                }
            }

            // The last column is estimated the same way, from the nearest end position at or left
            // of X2.
            int idx = Arrays.binarySearch(array1, cd.mRoundX2);
            if(idx < 0) {
                int res = -2 - idx;
                if(res < 0) {
                    res = 0;
                } else if(res >= array1.length) {
                    res = array1.length - 1;
                }
                idx = res;
            }

            if((idx >= 0) && (idx < array1.length)) {
                first = mMap[1].get(array1[idx]);
                p = first;
                int col2 = -1;
                result = null;
                while(p != null) {
                    // Takes the cell with the highest last column at that end position.
                    if(p.getColumnNo2() > col2) {
                        result = p;
                        col2 = p.getColumnNo2();
                    }
                    p = p.mNextInMap[1];
                }
                if(result != null) {
                    // Adds one column per full default width beyond that end, and at least one
                    // when X2 lies further right; with 48, an end at 200 in column 6 gives 8 for
                    // X2 = 300, 7 for X2 = 220 and 6 for X2 = 180.
                    int inc = (int)((cd.mRoundX2 - result.mRoundX2)/mDefaultColumnWidth);
                    if(inc <= 0) {
                        if(cd.mRoundX2 > result.mRoundX2) {
                            inc = 1;
                        } else {
                            inc = 0;
                        }
                    }
                    cd.setColumnNo2(result.getColumnNo2() + inc);
                }
            } else {
                // No end positions exist, so the cell covers only its first column.
                cd.setColumnNo2(cd.getColumnNo1());
            }
        }
    }

    /**
     * p6MakeColInfo
     */
    private void p6MakeColInfo() {
        // Stores each mapped cell's range as (first column, count), e.g. columns 3..5 give
        // ColInfo(3, 3); calcColInfo(x, width, spanCol, dtype, cpIndex) later returns it for an
        // equal cell.
        Float[] array1 = getCachedExtractAndSortMap(1);
        for(int i=0; i < array1.length; i++) {
            ColumnData cd = mMap[1].get(array1[i]);
            
            while(cd != null) {
                int col = cd.getColumnNo1();
                int cSpan = cd.getColumnNo2() - col + 1;
                cd.setColInfo(new ColumnPos.ColInfo(col, cSpan));
                
                cd = cd.mNextInMap[1];
            }
        }         
    }

    /**
     * updateColWidth1
     */
    private void updateColWidth1() {
        // Sizes columns from single-column cells first, so that when updateColWidth2 reaches a
        // spanning cell, the columns it shares with single-column cells already have widths and
        // only the rest of its width is spread.
        Float[] array1 = getCachedExtractAndSortMap(1);
        for(int i=0; i < array1.length; i++) {
            ColumnData cd = mMap[1].get(array1[i]);
            while(cd != null) {
                if(cd.getColumnNo1() == cd.getColumnNo2()) {
                    mColWidth.update(cd);
                }
                cd = cd.mNextInMap[1];
            }
        }         
    }

    /**
     * updateColWidth2
     */
    private void updateColWidth2() {
        // Passes every mapped cell to ColumnWidth.update; a single-column cell seen again changes
        // nothing unless it now asks for more, since widths only grow.
        Float[] array1 = getCachedExtractAndSortMap(1);
        for(int i=0; i < array1.length; i++) {
            ColumnData cd = mMap[1].get(array1[i]);
            while(cd != null) {
                mColWidth.update(cd);
                cd = cd.mNextInMap[1];
            }
        }         
    }

    /**
     * p0UpdateParents
     */
    private void p0UpdateParents() {
        // Gives each cell without a parent the nearest earlier cell of a different type that
        // contains it, provided the chain of adjoining cells reached through mNext and mPrev also
        // stays inside; a chain member may leave only by starting exactly at the parent's X2 or
        // ending exactly at its X.
        int count = 0;
        int []modified = new int[mCDOrder.size()];

        for(int i=0; i < mCDOrder.size(); i++) {
            ColumnData cd = mCDOrder.get(i);
            if(cd.mParent != null) {
                // Parent already set.
            } else {
                // This searches only once per cell.
                for(int j=i-1; j >= 0; j--) {
                    // Candidates are earlier cells only, so, as with cpIndex in addColumn, a
                    // parent always precedes its child in mCDOrder.
                    ColumnData parent = mCDOrder.get(j);

                    int touch0 = 0; // # of touches where idx1 is touching and inside idx2.
                    int touch1 = 0; // # of touchees where idx1 is near overlapping an idx2 parent boundary
                    
                    if(parent.mDType != cd.mDType) {
                        if(cd.mRoundX.equals(parent.mRoundX)) {
                            touch0++;
                        }
                        if(cd.mRoundX2.equals(parent.mRoundX2)) {
                            touch1++;
                        }
                        // Containment is inclusive: a cell at 10..50 fits a parent at 10..50 or at
                        // 0..60.
                        if((parent.mRoundX <= cd.mRoundX) &&
                           (cd.mRoundX2 <= parent.mRoundX2)) {
                            // Now check for next
                            ColumnData next = cd.mNext;
                            while((parent != null) && (next != null)) {
                                if(next.mRoundX.equals(parent.mRoundX)) {
                                    touch0++;
                                }
                                if(next.mRoundX2.equals(parent.mRoundX2)) {
                                    touch1++;
                                }
                                if((parent.mRoundX <= next.mRoundX) &&
                                   (next.mRoundX2 <= parent.mRoundX2)) {
                                    next = next.mNext;
                                } else {
                                    // If the parent's endpoint touches the next object's start point, then still ok.
                                    if(!parent.mRoundX2.equals(next.mRoundX)) {
                                        // did not hold true.
                                        parent = null;
                                    }
                                    break;
                                }
                            }

                            // Now check for prev
                            ColumnData prev = cd.mPrev;
                            while((parent != null) && (prev != null)) {
                                if(prev.mRoundX.equals(parent.mRoundX)) {
                                    touch0++;
                                }
                                if(prev.mRoundX2.equals(parent.mRoundX2)) {
                                    touch1++;
                                }
                                if((parent.mRoundX <= prev.mRoundX) &&
                                   (prev.mRoundX2 <= parent.mRoundX2)) {
                                    prev = prev.mPrev;
                                } else {
                                    // If the parent's starting point touches the previous object's end point, then still ok.
                                    if(!parent.mRoundX.equals(prev.mRoundX2)) {
                                        // did not hold true.
                                        parent = null;
                                    }                                    
                                    break;
                                }
                            }

                            // A parent reset to null means a chain member broke containment, so
                            // the scan goes on with the next earlier cell.
                            if(parent != null) {
                                cd.setParent(parent);
                                count++;
                                modified[i] = count;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Returns the largest number of columns that chains of cells placed edge to edge from x1 to x2
     * can form, each cell adding its span, or -1 when no chain reaches x2; maxDepth[0] records the
     * deepest recursion. E.g. cells 10..14, 14..22 and 22..29, each of span 1, give 3 for 10..29
     * with maxDepth 2.
     */
    private int searchJoins(Float x1, Float x2, ColumnData inCD, int[] maxDepth, int depth) {
            int result = 0;
            int countUnderX2 = 0;

            if(x1 >= x2) {
                return result;
            }
    
            ColumnData cd = mMap[0].get(x1);
            if(maxDepth[0] < depth) {
                maxDepth[0] = depth;
            }
            while(cd != null) {
                // inCD is the cell being measured, so it is not counted as a join with itself;
                // nested calls pass null.
                if(cd != inCD) {
                    Float newX1 = cd.mRoundX2;
                    if(newX1.equals(x2)) {
                        if(result < cd.getSpanCol()) {
                            result = cd.getSpanCol();
                        }
                        countUnderX2++;
                    } else if(newX1 < x2) {
                        int cnt = searchJoins(newX1, x2, null, maxDepth, depth + 1);
                        if((cnt > 0) && (result < cnt + cd.getSpanCol())) {
                            result = cnt + cd.getSpanCol();
                            countUnderX2++;
                        } else if(cnt >= 0) {
                            countUnderX2++;
                        }
                    }
                }
                cd = cd.mNextInMap[0];
        }
        
        // -1 tells the caller that no cell from x1 leads to x2, so that branch adds nothing.
        if(countUnderX2 <= 0) {
            result = -1;
        }
        
        return result;
    }

    /**
     * Passes target's span down to the cells under cd: a child with exactly target's range takes
     * target's span if that is larger, any other child takes the count getMaxSpanColByRange finds
     * for it in target's subtree, and a changed child's own children are then revisited; children
     * already updated are skipped.
     */
    private void updateSameRange(ColumnData target, ColumnData cd) {
        if(cd == null) return;

        for(int i=0; i < cd.mChildren.size(); i++) {
            ColumnData child = cd.mChildren.get(i);
            if((child == target) ||
               (child.isSpanColUpdated())) {
                continue;
            }
            // Note: same range is not enough.  Must see if another child range encompasses the target range also.
            if((child.mRoundX.equals(target.mRoundX)) &&
               (child.mRoundX2.equals(target.mRoundX2))) {
                if(target.getSpanCol() > child.getSpanCol()) {
                    child.setSpanCol(target.getSpanCol());
                    updateSameRange(child, child);
                }
            } else {
                // Find out and get max colspan
                int maxColSpan = getMaxSpanColByRange(child, target);
                if(maxColSpan > child.getSpanCol()) {
                    child.setSpanCol(maxColSpan);
                    updateSameRange(child, child);
                }
            }

            // Now check for matching range
            if((child.mRoundX <= target.mRoundX) &&
               (target.mRoundX2 <= child.mRoundX2)) {
                // A child containing target's range may hold further cells with the same range, so
                // its children are searched with the same target.
                updateSameRange(target, child);
            }
        }
    }

    /**
     * Counts how many columns the cells below root split target's range into: a root with at most
     * one child that lies inside target gives its span, or the nearest ancestor's when its own is
     * negative; a childless root outside gives -10000; otherwise chains of adjoining children
     * inside target are summed and the largest sum wins.
     */
    private int getMaxSpanColByRange(ColumnData target, ColumnData root) {
        int resultMax = -10000;
        if((root.mChildren.size() <= 1) &&
           (target != root) &&
           (target.mRoundX <= root.mRoundX) &&
           (root.mRoundX2 <= target.mRoundX2)) {
            resultMax = root.getSpanCol();
            ColumnData p = root.getParent();
            while((resultMax < 0) && (p != null)) {
                resultMax = p.getSpanCol();
                p = p.getParent();
            }
            return resultMax;
        }
        if(root.mChildren.size() <= 0) {
            return resultMax;
        }

        int[] result = new int[root.mChildren.size()];
        ColumnData[] array = new ColumnData[root.mChildren.size()];
        root.mChildren.toArray(array);

        for(int i=0; i < array.length; i++) {
            ColumnData child = array[i];
            // Clearing used entries stops a chain member from being counted again as the start of
            // its own chain.
            array[i] = null;
            if(child == null) {
                continue;
            }
            if((child.mPrev == null) && (child.mNext == null)) {
                result[i] = getMaxSpanColByRange(target, child);
                if(result[i] <= 0) {
                    child = null;
                    continue;
                }
            } else {
                int sum = getMaxSpanColByRange(target, child);
                if(sum <= 0) {
                    child = null;
                    continue;
                }
                // Now handle prev/next
                ColumnData pc = child.mPrev;
                while(pc != null) {
                    // Make sure it is a child of the root being processed.
                    boolean found = false;
                    for(int j=0; j < array.length; j++) {
                        if(pc == array[j]) {
                            found = true;
                            array[j] = null;
                            break;
                        }
                    }
                    // A chain neighbour that is not among root's unused children, or that sticks
                    // out of target's range, ends the walk in that direction.
                    if((!found) || (target.mRoundX > pc.mRoundX) ||
                       (pc.mRoundX2 > target.mRoundX2)) {
                        pc = null;
                        continue;
                    }
                    int count1 = getMaxSpanColByRange(target, pc);
                    // A piece without a positive count makes the whole chain's sum that value, so
                    // the chain ranks below any chain with a valid count.
                    if(count1 <= 0) {
                        sum = count1;
                        pc = null;
                        child = null;
                        break;
                    }
                    sum += count1;
                    pc = pc.mPrev;
                }
                ColumnData nc = null;
                if(child != null) {
                    nc = child.mNext;
                }
                while(nc != null) {
                    boolean found = false;
                    for(int j=0; j < array.length; j++) {
                        if(nc == array[j]) {
                            found = true;
                            array[j] = null;
                            break;
                        }
                    }
                    if((!found) || (target.mRoundX > nc.mRoundX) ||
                       (nc.mRoundX2 > target.mRoundX2)) {
                        nc = null;
                        continue;
                    }
                    int count1 = getMaxSpanColByRange(target, nc);
                    if(count1 <= 0) {
                        sum = count1;
                        nc = null;
                        child = null;
                        break;
                    }
                    sum += count1;
                    nc = nc.mNext;
                }
                result[i] = sum;
            }
        }
                
        for(int i=0; i < result.length; i++) {
            if(result[i] > resultMax) {
                resultMax = result[i];
            }
        }

        return resultMax;
    }
        
    /**
     * countColSpanFromChildren
     */
    private int countColSpanFromChildren(ColumnData target, ColumnData cd, int[] diff1Cnt, int[] diff2Cnt) {
        // Counts the columns cd's contents need: a leaf gives its span, or -1000 when it is target
        // itself; otherwise the result is the largest of cd's own span and, for each group of
        // children joined through mPrev and mNext, their summed spans plus one column for each
        // margin to cd's edges of at least the minimum width. diff1Cnt and diff2Cnt become 1 when
        // a margin column is added, and a margin of twice the default width or more marks target
        // with a gap.
        int resultMax = -1000;

        if(cd.mChildren.size() <= 0) {
            if(target != cd) {
                resultMax = cd.getSpanCol();
            }
            return resultMax;
        }

        resultMax = cd.getSpanCol();
        int[] result = new int[cd.mChildren.size()];
        ColumnData[] array = new ColumnData[cd.mChildren.size()];
        cd.mChildren.toArray(array);

        for(int i=0; i < array.length; i++) {
            ColumnData child = array[i];

            // minX1 and maxX2 are reset for each group, so margins are measured per group of
            // children.
            Float minX1 = null;
            Float maxX2 = null;

            if(child != null) {
                array[i] = null;
                if((child.mPrev == null) && (child.mNext == null)) {
                    result[i] = countColSpanFromChildren(target, child, diff1Cnt, diff2Cnt);
                    if(result[i] <= 0) {
                        child = null;
                    } else {
                        if((minX1 == null) || (minX1 > child.mRoundX)) {
                            minX1 = child.mRoundX;
                        }
                        if((maxX2 == null) || (maxX2 < child.mRoundX2)) {
                            maxX2 = child.mRoundX2;
                        }
                    }
                } else {
                    int sum = countColSpanFromChildren(target, child, diff1Cnt, diff2Cnt);
                    if(sum <= 0) {
                        child = null;
                        continue;
                    }

                    if((minX1 == null) || (minX1 > child.mRoundX)) {
                        minX1 = child.mRoundX;
                    }
                    if((maxX2 == null) || (maxX2 < child.mRoundX2)) {
                        maxX2 = child.mRoundX2;
                    }

                    // Now handle prev/next
                    ColumnData pc = child.mPrev;
                    while(pc != null) {
                        // Make sure it is a child of the root being processed.
                        boolean found = false;
                        for(int j=0; j < array.length; j++) {
                            if(pc == array[j]) {
                                found = true;
                                array[j] = null;
                                break;
                            }
                        }

                        if(!found) {
                            pc = null;
                            continue;
                        }

                        int count1 = countColSpanFromChildren(target, pc, diff1Cnt, diff2Cnt);
                        if(count1 <= 0) {
                            sum = count1;
                            pc = null;
                            child = null;
                            break;
                        }
                        sum += count1;
                        if((minX1 == null) || (minX1 > pc.mRoundX)) {
                            minX1 = pc.mRoundX;
                        }
                        if((maxX2 == null) || (maxX2 < pc.mRoundX2)) {
                            maxX2 = pc.mRoundX2;
                        }
                        pc = pc.mPrev;
                    }
                    ColumnData nc = null;
                    if(child != null) {
                        nc = child.mNext;
                    }
                    while(nc != null) {
                        boolean found = false;
                        for(int j=0; j < array.length; j++) {
                            if(nc == array[j]) {
                                found = true;
                                array[j] = null;
                                break;
                            }
                        }
                        if(!found) {
                            nc = null;
                            continue;
                        }

                        int count1 = countColSpanFromChildren(target, nc, diff1Cnt, diff2Cnt);
                        if(count1 <= 0) {
                            sum = count1;
                            nc = null;
                            child = null;
                            break;
                        }
                        sum += count1;
                        if((minX1 == null) || (minX1 > nc.mRoundX)) {
                            minX1 = nc.mRoundX;
                        }
                        if((maxX2 == null) || (maxX2 < nc.mRoundX2)) {
                            maxX2 = nc.mRoundX2;
                        }
                        nc = nc.mNext;
                    }
                    result[i] = sum;
                }

                if((minX1 != null) &&
                   (maxX2 != null)) {
                    // With minimum 3 and default 48, a cell at 0..200 holding the chain 20..80,
                    // 80..150 of span 1 each gets 2 + 1 for the 20-point left margin + 1 for the
                    // 50-point right margin = 4; neither margin reaches 96, so no gap is marked.
                    float diff1 = minX1 - cd.mRoundX;
                    if(diff1 >= mMinColumnWidth) {
                        result[i]++;
                        diff1Cnt[0] = 1;
                        if(diff1 >= 2*mDefaultColumnWidth) {
                            target.setHasGap(GAP_LEFT);
                        }
                    }
                    float diff2 = cd.mRoundX2 - maxX2;
                    if(diff2 >= mMinColumnWidth) {
                        diff2Cnt[0] = 1;
                        result[i]++;
                        if(diff2 >= 2*mDefaultColumnWidth) {
                            target.setHasGap(GAP_RIGHT);
                        }
                    }
                }
            }
        }
                
        for(int i=0; i < result.length; i++) {
            if(result[i] > resultMax) {
                resultMax = result[i];
            }
        }
        return resultMax;
    }
        
    /**
     * Counts like countColSpanFromChildren, but each group's result carries its own gap bits
     * instead of marking target, and the group with the most columns is returned whole; a
     * childless cd gives a count of -1000 when it is target.
     */
    private ColAndGap countColSpanFromChildrenNew(ColumnData target, ColumnData cd) {
        ColAndGap resultMax = new ColAndGap(-1000);

        if(cd.mChildren.size() <= 0) {
            if(target != cd) {
                resultMax.setColCount(cd.getSpanCol());
            }
            return resultMax;
        }

        resultMax.setColCount(cd.getSpanCol());
        ColAndGap[] result = new ColAndGap[cd.mChildren.size()];
        ColumnData[] array = new ColumnData[cd.mChildren.size()];
        cd.mChildren.toArray(array);

        for(int i=0; i < array.length; i++) {
            ColumnData child = array[i];
            Float minX1 = null;
            Float maxX2 = null;

            if(child != null) {
                array[i] = null;
                if((child.mPrev == null) && (child.mNext == null)) {
                    result[i] = countColSpanFromChildrenNew(target, child);
                    if(result[i].getColCount() <= 0) {
                        child = null;
                    } else {
                        if((minX1 == null) || (minX1 > child.mRoundX)) {
                            minX1 = child.mRoundX;
                        }
                        if((maxX2 == null) || (maxX2 < child.mRoundX2)) {
                            maxX2 = child.mRoundX2;
                        }
                    }
                } else {
                    ColAndGap sum = countColSpanFromChildrenNew(target, child);
                    if(sum.getColCount() <= 0) {
                        child = null;
                        continue;
                    }

                    if((minX1 == null) || (minX1 > child.mRoundX)) {
                        minX1 = child.mRoundX;
                    }
                    if((maxX2 == null) || (maxX2 < child.mRoundX2)) {
                        maxX2 = child.mRoundX2;
                    }

                    // Now handle prev/next
                    ColumnData pc = child.mPrev;
                    while(pc != null) {
                        // Make sure it is a child of the root being processed.
                        boolean found = false;
                        for(int j=0; j < array.length; j++) {
                            if(pc == array[j]) {
                                found = true;
                                array[j] = null;
                                break;
                            }
                        }

                        if(!found) {
                            pc = null;
                            continue;
                        }

                        ColAndGap count1 = countColSpanFromChildrenNew(target, pc);
                        if(count1.getColCount() <= 0) {
                            sum = count1;
                            pc = null;
                            child = null;
                            break;
                        }
                        sum.addColCount(count1.getColCount());
                        if((minX1 == null) || (minX1 > pc.mRoundX)) {
                            minX1 = pc.mRoundX;
                        }
                        if((maxX2 == null) || (maxX2 < pc.mRoundX2)) {
                            maxX2 = pc.mRoundX2;
                        }
                        pc = pc.mPrev;
                    }
                    ColumnData nc = null;
                    if(child != null) {
                        nc = child.mNext;
                    }
                    while(nc != null) {
                        boolean found = false;
                        for(int j=0; j < array.length; j++) {
                            if(nc == array[j]) {
                                found = true;
                                array[j] = null;
                                break;
                            }
                        }
                        if(!found) {
                            nc = null;
                            continue;
                        }

                        ColAndGap count1 = countColSpanFromChildrenNew(target, nc);
                        if(count1.getColCount() <= 0) {
                            sum = count1;
                            nc = null;
                            child = null;
                            break;
                        }
                        sum.addColCount(count1.getColCount());
                        if((minX1 == null) || (minX1 > nc.mRoundX)) {
                            minX1 = nc.mRoundX;
                        }
                        if((maxX2 == null) || (maxX2 < nc.mRoundX2)) {
                            maxX2 = nc.mRoundX2;
                        }
                        nc = nc.mNext;
                    }
                    result[i] = sum;
                }

                if((minX1 != null) &&
                   (maxX2 != null)) {
                    float diff1 = minX1 - cd.mRoundX;
                    if(diff1 >= mMinColumnWidth) {
                        result[i].addColCount(1);
                        if(diff1 >= 2*mDefaultColumnWidth) {
                            result[i].setHasGap(GAP_LEFT);
                        }
                    }
                    float diff2 = cd.mRoundX2 - maxX2;
                    if(diff2 >= mMinColumnWidth) {
                        result[i].addColCount(1);
                        if(diff2 >= 2*mDefaultColumnWidth) {
                            result[i].setHasGap(GAP_RIGHT);
                        }
                    }
                }
            }
        }
                
        for(int i=0; i < result.length; i++) {
            if((result[i] != null) && (result[i].getColCount() > resultMax.getColCount())) {
                resultMax = result[i];
            }
        }
        return resultMax;
    }
    
    /**
     * p1CorrectSpanCol
     */
    private void p1CorrectSpanCol() {
        // Corrects spans in ascending X2 order: a cell with children may take the column count
        // they imply (Rule1), and a single-column or right-gap cell without a child count may take
        // the count of cells chained edge to edge across it (Rule2) or have its correction reset
        // (Rule3).
        Float[] array1 = getCachedExtractAndSortMap(1);

        int p1Count = 0;
        int[] maxDepth = new int[1];
                int[] diff1Cnt = new int[1];
                int[]diff2Cnt = new int[1];

        for(int i=0; i < array1.length; i++) {
            ColumnData cd = mMap[1].get(array1[i]);
            while(cd != null) {
                int newSpanCol = 0;

                // Rule1: Must count spanning columns and correct for spanning columns
                //        by counting number of child columns and changing parent's spanCol as follows:
                //  ex: Original      New
                //      |_|_|_|        |___|___|
                //      |_|_|_|        |_|_|_|_|
                //      |_|_|_|        |_|_|
                //      |_|_|_|        |_|_|

                if(cd.mChildren.size() > 0) {
                    // Reset per cell, because countColSpanFromChildren only ever sets them to 1.
                    diff1Cnt[0] = 0;
                    diff2Cnt[0] = 0;
                    newSpanCol = countColSpanFromChildren(cd, cd, diff1Cnt, diff2Cnt);
                    
                    int oldSpanCol = cd.getSpanCol();
                    // The larger count is accepted only if it is still larger without the margin
                    // columns, a gap was marked, or the average column would be narrower than
                    // twice the default width; e.g. with default 48, a 200-point cell going to 4
                    // columns passes the last test because 200 / 4 = 50 < 96.
                    if((newSpanCol > oldSpanCol) &&
                       ((newSpanCol - diff1Cnt[0] - diff2Cnt[0] > oldSpanCol) || cd.hasLeftGap() || cd.hasRightGap() ||
                        ((cd.mRoundW/newSpanCol) < (2 * mDefaultColumnWidth)))) {  // each column is narrower than 2 * defaultWidth
                        cd.setSpanCol(newSpanCol);
                        p1Count++;
                        // If the cd's colspan has been updated, then other
                        // columns with same X and X2 but with different
                        // indexes must have their colspan updated also.
                        if(oldSpanCol > 1) {
                            // updateSameRange walks cd's own children, passing the new span to
                            // those with the same or a covered range.
                            updateSameRange(cd, cd);
                        }
                    }
                }

                // newSpanCol is still 0 for a childless cell, so Rule2 applies to it.
                if((newSpanCol <= 0) &&
                   ((cd.getSpanCol() == 1) || cd.hasRightGap())) {
                    // Rule2: if any neighbor to the right has the same ColSpan and is joining at the end point of this entry and correcting
                    // the range involves joining with at least two other ranges.
                    //   All joins must have at least two points each.
                    // E.g. 10-14 + 14-22 + 22-29 or
                    // 10-14 + 14-20 + 20-29.
                    maxDepth[0] = 0;
                    int spanCol = searchJoins(cd.mRoundX, cd.mRoundX2, cd, maxDepth, 0);

                    // The joined cells give more columns than the current span, e.g. 3 against 1,
                    // and the right gap counts as filled.
                    if(spanCol > cd.getSpanCol()) {
                        cd.setSpanCol(spanCol);
                        if(cd.hasRightGap()) {
                            cd.clearRightGap();
                        }
                        p1Count++;
                    } else if((!cd.hasRightGap()) && (maxDepth[0] > 1)) {
                        if((mMap[0].get(cd.mRoundX2) == null)) {
                            // Rule3: no cell starts at cd's X2
                            cd.setSpanCol(-13);  // reset any errors
                            p1Count++;
                        } else if(cd.getSpanCol() < maxDepth[0]) {
                            if(spanCol > 0) {
                                cd.setSpanCol(maxDepth[0]);
                                p1Count++;
                            }
                        }
                    }
                }

                cd = cd.mNextInMap[1];
            }
        }
    }

    /**
     * getNumbers
     */
    public Number[] getNumbers() {
        // Runs all passes once and caches the boundaries; later calls, including calls on a copy
        // made after the passes, return the same array. The order matters: parents before span
        // correction, spans before first columns, first columns before last columns, and column
        // numbers before widths.
        if(mArray == null) {
            p0UpdateParents();
            p1CorrectSpanCol();
            p2CalcColumnNo1();
            p3CalcColumnNo2();
            p4FinalCorrectionColumnNo();
            p4FinalIntegrityCheck();

            updateColWidth1();
            updateColWidth2();
            mColWidth.calcColPositions();

            p5UpdateNegSpanCell();            
            // At this point mMap is all messed up, as values have changed.
            
            // Recalculate the whole thing again so that all negative colspan (2 to n. extra columns) have been corrected
            // and we are as sure as possible that all existing colspans are correct.
            updateColWidth2();  
            
            // Runs after p5 so the negative-span cells, now in mMap, get a ColInfo too.
            p6MakeColInfo();
            
            // Boundaries are running sums of the limited column widths starting at 0, so n columns
            // give n + 1 positions.
            ArrayList<Float> posArray = mColWidth.calcColPositions();

            // Copied into an array because ColumnWidth reuses and rewrites the same list on every
            // calcColPositions call.
            mArray = new Float[posArray.size()];
            posArray.toArray(mArray);

            return mArray;
        } else {
            return mArray;
        }
    }
    
    /**
     * Does everything that addColumn() and getNumbers() can do for one column.
     * Note - this optimization works best only if all column positions which are involved in span columns correction is pre-set before the
     * first call to the following function.
     */
    public ColumnPos.ColInfo calcColInfo(float x, float width, int spanCol, int dtype, int cpIndex) {
        // Looks the cell up by identity: a mapped cell added earlier returns the ColInfo
        // p6MakeColInfo stored; any other cell is added to the intern table only, gets the ColInfo
        // computed from its geometry, and returns it on later equal calls.
        ColumnPos.ColInfo result = null;

        ColumnData cd = createColumnData(x, width, spanCol, dtype, cpIndex);
        cd = internCD(cd);
        if(cd == null) {
            return calcColInfo(x, width);
        }
        
        result = cd.getColInfo();
        
        if(result == null) {
            result = calcColInfo(x, width); 
            cd.setColInfo(result);
        }

        return result;
    }
    
    /**
     * Call this method only after you run getNumbers()
     * Returns the zero-based start column and the number of columns covered by the range x to x + width.
     */
    public ColumnPos.ColInfo calcColInfo(float x, float width) {
        // mArray is null until getNumbers has run. The key packs x and x + width into one double;
        // e.g. x = 10 and width = 60 give 10 + 70 * 1000 = 70010.
        Double cacheKey = new Double(x + ((x + width) * 1000.0));
        // If a value is in the cache, return that.
        ColumnPos.ColInfo cInfo = mColInfoCache.get(cacheKey);
        if(cInfo != null) {
            return cInfo;
        }
        
        Float fObj = new Float(floatRound(x));
        cInfo = sColInfoNull;
        // Finds the boundary at or left of x, clamped into the array; e.g. with boundaries [0, 10,
        // 58, 78], x = 30 gives index 1.
        int idx = Arrays.binarySearch(mArray, fObj);
        if(idx < 0) {
            // Position just before the insertion point.
            int res = -2 - idx;
            if(res < 0) {
                res = 0;
            } else if(res >= mArray.length) {
                res = mArray.length - 1;
            }
            idx = res;
        }
        if(idx >= 0) {
            int cSpan = 1; // Number of columns which this X2 covers
            int n = mArray.length - 1;
            float x2 = floatRound(x + width);
            // Counts the boundaries after idx that x2 passes, never counting the last one, so
            // spans stop at the last column; with [0, 10, 58, 78], x = 10 with width 60 gives (1,
            // 2), and width 90 also gives (1, 2).
            for(int i=idx+1; i <= n; i++) {
                if(x2 <= mArray[i]) {
                    break;
                }
                if(i >= n) {
                    break;
                }
                cSpan++;
            }
            cInfo = new ColumnPos.ColInfo(idx, cSpan);
        } else {
            // Error info here.
            Logger.log(this, "ColumnPos2.calcColInfo search failed.  idx = " + idx + ", x=" + x + ", width=" + width, Logger.EXCEPTION);
        }
        
        // Repeated calls with the same arguments get the same ColInfo object.
        mColInfoCache.put(cacheKey, cInfo);
        return cInfo;
    }
    
    /**
     * Returns the cell starting at key with the lowest first column, or null when no cell starts
     * there; while the best so far has no first column, each later cell replaces it.
     */
    private ColumnData findMap0(Float key) {
        ColumnData first = mMap[0].get(key);

        ColumnData result = null;
        ColumnData p = first;
        int columnNo1 = -1;
        
        while(p != null) {
            if((columnNo1 < 0) || (columnNo1 > p.getColumnNo1())) {
                result = p;
                columnNo1 = p.getColumnNo1();                
            }
            p = p.mNextInMap[0];
        }
        
        return result;
    }

    /**
     * Returns the narrowest span-1 cell ending at key, else the narrowest with a span of at least
     * 1, else the chain head; it is null only when no cell ends at key.
     */
    private ColumnData findMap1(Float key) {
        ColumnData first = mMap[1].get(key);
        
        ColumnData result = first;
        ColumnData p = first;
        float w = -1;
        while(p != null) {
            if((p.getSpanCol() == 1) &&
               ((w < 0) || (w > p.mRoundW))) {
                result = p;
                w = p.mRoundW;
            }
            p = p.mNextInMap[1];
        }
        if(w < 0) {
            // No column span 1 found.  Repeat the above with any column.
            p = first;
            while(p != null) {
                if((p.getSpanCol() >= 1) &&
                   ((w < 0) || (w > p.mRoundW))) {
                    result = p;
                    w = p.mRoundW;
                    }
                p = p.mNextInMap[1];
            }
        }
        
        return result;
    }

    /**
     * Returns the narrowest cell ending at key whose last column is set, else the chain head, so
     * callers still test isColumnNo2Set; null when no cell ends at key.
     */
    private ColumnData findMap1a(Float key) {
        ColumnData first = mMap[1].get(key);
        
        ColumnData result = first;
        ColumnData p = first;
        float w = -1;
        while(p != null) {
            if((p.isColumnNo2Set()) &&
               ((w < 0) || (w > p.mRoundW))) {
                result = p;
                w = p.mRoundW;
            }
            p = p.mNextInMap[1];
        }
        
        return result;
    }

    /**
     * Throw an exception since you can't call this method with 2 parameters.
     */
    public int addColumn(float x, float w) {
        // To trap when this method is called mistakenly, just throw an exception here.
        throw new XDORuntimeException("Method addColumn must be called with 5 parameters.");
    }

    /**
     * ColumnData class which stores all the info associated with one column.
     */
    private static class ColumnData implements Comparable<ColumnData> {
        /**
         * Edges as given and their difference; init makes sure mRoundX2 is greater than mRoundX.
         */
        private Float mRoundX;
        private Float mRoundX2;
        private Float mRoundW;
        /**
         * The span passed to addColumn; equals and hashCode use it, and it changes only in init.
         */
        private int mSpanCol;
        private int mSpanCol2; // Updated Colspan
        private int mDType;
        /**
         * Computed once in init from the fields equals compares, so changing column numbers or
         * mSpanCol2 leaves the hash unchanged.
         */
        private int mHashCode;
        /**
         * Next cell in the mMap[0] chain (same X) and in the mMap[1] chain (same X2).
         */
        private ColumnData [] mNextInMap = new ColumnData [2];
        /**
         * Set by p6MakeColInfo or by calcColInfo(x, width, spanCol, dtype, cpIndex).
         */
        private ColumnPos.ColInfo mColInfo;
        /**
         * Adjoining cells of the same type and parent, set by updatePrevious; mNext keeps only the
         * first follower.
         */
        private ColumnData mPrev;
        private ColumnData mNext;
        private ColumnData mParent;
        private ArrayList<ColumnData> mChildren;
        /**
         * -1 until assigned; mColumnNo2IsSet tells an explicitly set last column apart from one
         * that getColumnNo2 derives.
         */
        private int mColumnNo1;
        private int mColumnNo2;
        private boolean mColumnNo2IsSet;
        /**
         * Position in mCDOrder, or -1 for cells only interned by calcColInfo.
         */
        private int mIndex;
        private int mCPIndex;
        private int mHasGap;  // 0=no gap, 1 = gap on left, 2 = gap on right
        /**
         * -1 until setContentWidth raises it; it only grows.
         */
        private float mContentWidth;

        /**
         * Allocates the children list once; init, also used to recycle a spare, resets everything
         * else.
         */
        public ColumnData(ColumnPos2 me, float x, float w, int spanCol, int dtype, int cpIndex) {
            mColumnNo1 = -1;
            mColumnNo2 = -1;
            mColumnNo2IsSet = false;
            mChildren = new ArrayList<ColumnData>(8);
            mIndex = -1;
            mCPIndex = -1;
            mHasGap = 0;
            mContentWidth = -1;
            
            init(me, x, w, spanCol, dtype, cpIndex);
        }
        
        /**
         * Resets every field so that a recycled object keeps nothing from its earlier use, then
         * derives the edges; the children list is cleared rather than replaced.
         */
        private void init(ColumnPos2 me, float x, float w, int spanCol, int dtype, int cpIndex) {
            
            mNextInMap[0] = null;
            mNextInMap[1] = null;
            mColumnNo1 = -1;
            mColumnNo2 = -1;
            mColumnNo2IsSet = false;
            mColInfo = null;
            mNext = null;
            mPrev = null;
            mParent = null;
            mChildren.clear();
            mIndex = -1;
            mCPIndex = -1;
            mHasGap = 0;
            mContentWidth = -1;
            mSpanCol2 = -13; // -13 means not updated
            
            mSpanCol = spanCol;
            mRoundX = new Float(me.floatRound(x));
            mRoundX2 = new Float(me.floatRound(x + w));
            mDType = dtype;
            
            // A zero or negative width becomes the minimum width; e.g. x = 100 and w = 0 give X2 =
            // 103 with the default minimum of 3.
            if(mRoundX2 <= mRoundX) {
                mRoundX2 = mRoundX + me.mMinColumnWidth;
            }
            
            mRoundW = new Float(mRoundX2 - mRoundX);
            // Mixes the fields equals compares into one double and keeps its hash, so equal cells
            // hash alike.
            Double dbl = new Double((mSpanCol * 1234.0) + (mRoundX2 * 156.0) + mRoundX + (dtype * Math.PI) + (cpIndex * 2.987651));
            mHashCode = dbl.hashCode();
            mCPIndex = cpIndex;
        }
        
        /**
         * Copies all fields; the previous, next, parent, children and map links still refer to the
         * original objects until resolveLinks() is called.
         */
        private ColumnData partialDuplicate(ColumnPos2 me) {
            // Edges, spans, type and cpIndex are overwritten from the source below, together with
            // the stored hash, so the copy equals and hashes like the source.
            ColumnData result = new ColumnData(me, 1, 10, this.mSpanCol, this.mDType, this.mCPIndex);
            
            result.mRoundW = this.mRoundW;
            result.mSpanCol = this.mSpanCol;
            result.mSpanCol2 = this.mSpanCol2;
            result.mRoundX = this.mRoundX;
            result.mRoundX2 = this.mRoundX2;
            result.mDType = this.mDType;
            result.mNextInMap = new ColumnData[2];
            result.mNextInMap[0] = this.mNextInMap[0];
            result.mNextInMap[1] = this.mNextInMap[1];
            result.mColumnNo1 = this.mColumnNo1;
            result.mColumnNo2 = this.mColumnNo2;
            result.mColumnNo2IsSet = this.mColumnNo2IsSet;
            result.mHashCode = this.mHashCode;
            result.mColInfo = (this.mColInfo == null ? null : this.mColInfo.duplicate());
            
            // Will be set after this entire hierarchy is duplicated and internCD set.
            result.mPrev = this.mPrev;
            result.mNext = this.mNext;
            result.mParent = this.mParent;
            
            // Shared with the source until resolveLinks builds a new list.
            result.mChildren = this.mChildren;
            
            result.mIndex = this.mIndex;
            result.mCPIndex = this.mCPIndex;
            result.mHasGap = this.mHasGap;
            result.mContentWidth = this.mContentWidth;

            return result;
        }
        
        /**
         * Maps each link through old2NewCD; a null link stays null because the map holds no null
         * key.
         */
        private void resolveLinks(HashMap<ColumnData, ColumnData> old2NewCD) {
            // resolve links to previous and next links in nextInMap
            mNextInMap[0] = (mNextInMap[0] != null ? old2NewCD.get(this.mNextInMap[0]) : null);
            mNextInMap[1] = (mNextInMap[1] != null ? old2NewCD.get(this.mNextInMap[1]) : null);

            // Now resolve links to previous, next and parent
            mPrev =  old2NewCD.get(this.mPrev);
            mNext =  old2NewCD.get(this.mNext);
            mParent =  old2NewCD.get(this.mParent);
            
            ArrayList<ColumnData> oldChildren = this.mChildren;
            mChildren = new ArrayList<ColumnData>(oldChildren.size());
            for(ColumnData child: oldChildren) {
                mChildren.add(old2NewCD.get(child));
            }
        }
        
        /**
         * Moves the cell from its old parent's children to the new parent's, so through this
         * method it sits in at most one children list; null just detaches it.
         */
        public void setParent(ColumnData parent) {
            if(mParent != null) {
                mParent.mChildren.remove(this);
            }
            mParent = parent;
            if(parent != null) {
                parent.mChildren.add(this);
            }
        }

        // Links this cell to the latest cell ending at its X which has the same type and parent.
        public void updatePrevious(ArrayList<ColumnData> cdOrdered, float minColumnWidth) {
            // A start at or left of 0 gets no predecessor. The follower link is set only on a
            // predecessor that has none, so when two cells start where one ends, the first added
            // stays its mNext.
            if(mRoundX <= 0) {
                return;
            }
            
            for(int i=cdOrdered.size() - 1; i >= 0; i--) {
                ColumnData cd = cdOrdered.get(i);
                if(mRoundX.equals(cd.mRoundX2)) {
                    if((mDType == cd.mDType) &&
                       mParent == cd.mParent) {
                        mPrev = cd;
                        if(cd.mNext == null) {
                            cd.mNext = this;
                        }
                        return;
                    }
                }
            }
        }
    
        /**
         * 0, 1 or 2, by how many gap bits are set.
         */
        public int getGapCount() {
            int result = 0;
            if(hasLeftGap()) {
                result++;
            }
            if(hasRightGap()) {
                result++;
            }
            return result;
        }
        
        public ColumnPos.ColInfo getColInfo() {
            return mColInfo;
        }
        
        /**
         * Only the corrected span changes; the original stays for identity and for p5's
         * negative-span test.
         */
        public void setSpanCol(int sc) {
            mSpanCol2 = sc;
        }
        
        public int getSpanColOriginal() {
            return mSpanCol;
        }
        
        public int getSpanCol() {
            // Any corrected value of -13 or below falls back to the original, so setSpanCol(-13)
            // undoes a correction.
            return (mSpanCol2 <= -13 ? mSpanCol : mSpanCol2);
        }

        public boolean isSpanColUpdated() {
            return (mSpanCol2 != -13);
        }
        
        public void setColInfo(ColumnPos.ColInfo cInfo) {
            mColInfo = cInfo;
        }
        
        /**
         * E.g. span 3 and first column 4 set the last column to 6, while a span-1 cell 300 points
         * or wider keeps its last column open for p3 and p4. Setting a first column always clears
         * the left gap.
         */
        public void setColumnNo1(int c) {
            mColumnNo1 = c;
            if(c >= 0) {
                if((getSpanCol() > 0) &&
                   ((getSpanCol() > 1) || (mRoundW < 300))) {  // width is less than 300 points, for left gap
                    mColumnNo2 = mColumnNo1 + getSpanCol() - 1;
                    mColumnNo2IsSet = true;
                }
            }
            clearLeftGap();
        }
        
        public int getColumnNo1() {
            return mColumnNo1;
        }
        
        /**
         * Any explicit last column clears the right gap, which takes the cell out of further
         * adjustment in p3 and p4.
         */
        public void setColumnNo2(int c) {
            mColumnNo2 = c;
            mColumnNo2IsSet = true;
            clearRightGap();
        }
        
        public boolean isColumnNo2Set() {
            return mColumnNo2IsSet;
        }
        
        public int getColumnNo2() {
            // Derives a missing last column from the span without marking it set, so later passes
            // still treat it as open; a span of 0 or less leaves it negative.
            if((mColumnNo2 < 0) && (getSpanCol() > 0))  {
                mColumnNo2 = mColumnNo1 + getSpanCol() - 1;
            }
            return mColumnNo2;
        }
        
        /**
         * Compares the values fixed at init only; corrected spans and column numbers are not part
         * of identity.
         */
        public boolean equals(Object o) { 
            if((o == null) || !(o instanceof ColumnData)) {
                return false;
            }
            ColumnData obj = (ColumnData)o;
	    return mRoundX.equals(obj.mRoundX) && 
                    mRoundX2.equals(obj.mRoundX2) &&
		   (mSpanCol == obj.mSpanCol) &&
		   (mDType == obj.mDType) &&
		   (mCPIndex == obj.mCPIndex);
        }
    
        public int hashCode() {
            return mHashCode;
        }

        public int compareTo(ColumnData o) {
            // Return 0 if X and X2 are both same.
            // Return -1 if smaller or less-than-equal.
            // Return 1 if greater.
            if(o == null) {
                return -1;
            }
            float result = mRoundX - o.mRoundX;
            if(result < 0) {
                return -1;
            } else if(Math.abs(result) < 0.0001F) {
                result = mRoundX2 - o.mRoundX2;
                if(result < 0) {
                    return -1;
                } else if(Math.abs(result) < 0.0001F) {
                    return 0;
                }
            }
            
            return 1;
        }
        
        /**
         * Index padded to three places followed by the type letter; e.g. index 7 of type 8 gives "
         * 7C".
         */
        private String getID() {
            Formatter fmt = new Formatter();
            fmt.format("%3d%c", mIndex, dtypeToStr());
            String id = fmt.toString();
            fmt.close();
            return id;
        }
        
        /**
         * One row in sHeader's column order, followed by the child IDs in brackets; missing
         * previous, next or parent cells show as -1 or blanks.
         */
        public String printAsStr() {
            StringBuilder sb = new StringBuilder();
            
            sb.append("[");
            for(int i=0; i < mChildren.size(); i++) {
                if(i > 0) {
                    sb.append(",");
                }
                sb.append(mChildren.get(i).getID());
            }
            sb.append("]");
            
            Formatter fmt = new Formatter();
            fmt.format("%3d%c,%7.2f,%7.2f,%3d,%3d,%3d,%3d,  %c,%3d,%3d,%3d,%s,%s", mIndex, dtypeToStr(), mRoundX, mRoundX2, mSpanCol, mSpanCol2, mColumnNo1, mColumnNo2, (isColumnNo2Set() ? 'T' : 'F'), mChildren.size(), (mPrev != null ? mPrev.mIndex : -1), (mNext != null ? mNext.mIndex : -1), (mParent != null ? mParent.getID() : "    "), sb.toString());
            String outStr = fmt.toString();
            fmt.close();
            return outStr;
        }
        
        /**
         * Types not listed, 0 included, show as 'K'.
         */
        private char dtypeToStr() {
            char result = 'K'; // Key
            switch(mDType) {
            case 1  : result = 'B'; break;
            case 2  : result = 'F'; break;
            case 3  : result = 'L'; break;
            case 4  : result = 'l'; break;
            case 5  : result = 'N'; break;
            case 6  : result = 'R'; break;
            case 7  : result = 'T'; break;
            case 8  : result = 'C'; break;  // Container
            case 9  : result = 'P'; break;
            case 10 : result = 'M'; break; // Container chroME
            case 11 : result = 'r'; break; // Container row
            }
            
            return result;
        }
        
        public void setHasGap(int gap) {
            // ORs the bit in, so both gaps can be set together.
            mHasGap |= gap;
        }
        
        public boolean hasLeftGap() {
            return ((mHasGap & GAP_LEFT) == GAP_LEFT);
        }
        
        public boolean hasRightGap() {
            return ((mHasGap & GAP_RIGHT) == GAP_RIGHT);
        }
        
        public void clearLeftGap() {
            if((mHasGap & GAP_LEFT) == GAP_LEFT) {
                // Subtracting 1 clears only that bit, because the test above confirms it is set.
                mHasGap--;
            }
        }
        
        public void clearRightGap() {
            if((mHasGap & GAP_RIGHT) == GAP_RIGHT) {
                // Subtracting 2 clears only the GAP_RIGHT bit, which the test confirms is set.
                mHasGap -= 2;
            }
        }

        public ColumnData getParent() {
            return mParent;
        }        
    }
    
    private static final class ColAndGap {
        /**
         * Column count and gap bits returned per group by countColSpanFromChildrenNew.
         */
        private int mColCount = 0;
        private int mHasGap;

        public ColAndGap(int colCount) {
            super();
            mColCount = colCount;
        }
        
        public void setColCount(int colCount) {
            mColCount = colCount;
        }

        public void addColCount(int addVal) {
            mColCount += addVal;
        }
        
        public int getColCount() {
            return mColCount;
        }
        
        public void setHasGap(int gap) {
            mHasGap |= gap;
        }
        
        public int getHasGap() {
            return mHasGap;
        }
    }
    /**
     * Actual and limited width of one column.
     */    
    private static final class TwoWidths {
        /**
         * Largest width any cell asked for, and the width after the maximum-width rule, which
         * calcColPositions sums.
         */
        private float mWidthActual;
        private float mWidthLimited;

        public TwoWidths(float actualw, float limitedw) {
            super();
            mWidthActual = actualw;
            mWidthLimited = limitedw;
        }
        
        public TwoWidths makeCopy() {
            return new TwoWidths(mWidthActual, mWidthLimited);
        }

        public float getActual() {
            return mWidthActual;
        }

        public float getLimited() {
            return mWidthLimited;
        }        
    }
    
    private static class ColumnWidth {
        /**
         * First boundary of every position list.
         */
        private static final Float FLOAT_ZERO = new Float(0);
        /**
         * Shared marker for a column without a width yet; update counts its negative actual width
         * as empty.
         */
        private static final TwoWidths DEF_WIDTH = new TwoWidths(-3, -3);
        
        /**
         * Widths per column index, padded on demand by checkArraySize.
         */
        private ArrayList<TwoWidths> mColWidth;
        /**
         * Boundary list reused by calcColPositions, which rewrites the same list on each call.
         */
        private ArrayList<Float> mPosArray;
        private float mMinColumnWidth = 3; // unit is point.
        private float mMaxColumnWidth = -1; // unit is point.
        
        public ColumnWidth() {
            mColWidth = new ArrayList<TwoWidths>(128);
        }
        
        /**
         * The lists are new but hold the same TwoWidths and Float objects.
         */
        public ColumnWidth duplicate() {
            ColumnWidth result = new ColumnWidth();
            
            result.mColWidth = (ArrayList<TwoWidths>)mColWidth.clone(); // Shallow copy of the list.
            if(mPosArray != null) {
                result.mPosArray = (ArrayList<Float>)mPosArray.clone(); // Shallow copy of the list.
            } else {
                result.mPosArray = null;
            }
            result.mMinColumnWidth = mMinColumnWidth;
            result.mMaxColumnWidth = mMaxColumnWidth;
            
            return result;
        }

        private void setMinColumnWidth(float minColumnWidth) {
            mMinColumnWidth = minColumnWidth;
        }

        private void setMaxColumnWidth(float maxColumnWidth) {
            mMaxColumnWidth = maxColumnWidth;
        }
        
        /**
         * Pads with DEF_WIDTH up to n entries so that indexes 0 to n - 1 exist; a smaller n
         * changes nothing.
         */
        private void checkArraySize(int n) {
            for(int i = mColWidth.size(); i < n; i++) {
                mColWidth.add(DEF_WIDTH);
            }
        }
        
        public void clear() {
            mColWidth.clear();
            mPosArray= null;
        }
        
        /**
         * The actual width becomes the larger of the old and new values. With a positive maximum,
         * the limited width grows only up to that maximum, or up to the smaller of width and
         * content width when the content exceeds the maximum; e.g. maximum 100 and width 150 give
         * 120 for content 120 and 100 for content 80.
         */
        private void setColumnWidth(int idx, float width, ColumnData cd) {
            TwoWidths old = mColWidth.get(idx);
            float widthA = (old.getActual() > width ? old.getActual() : width);
            float widthL = old.getLimited();
            if(mMaxColumnWidth > 0) {
                if(width > mMaxColumnWidth) {
                    // If column width is greater than maxColumnWidth
                    if(cd.mContentWidth > mMaxColumnWidth) {
                        // Content width is also greater than max col width; use the smaller of col width and content width.
                        float w = (width < cd.mContentWidth ? width : cd.mContentWidth);
                        if(widthL < w) {
                            widthL = w;
                        }
                    } else {
                        if(widthL < mMaxColumnWidth) {
                            widthL = mMaxColumnWidth;
                        }
                    }
                } else {
                    if(widthL < width)
                        widthL = width;
                }
            } else {
                if(widthL < width) {
                    widthL = width;
                }
            }
            // Entries are replaced only when a width grew and are never changed in place.
            if((widthA > old.getActual()) ||
               (widthL > old.getLimited())) {
                TwoWidths neww = new TwoWidths(widthA, widthL);
                mColWidth.set(idx, neww);
            }            
        }
        
        /**
         * Spreads cd's width, or its larger content width, over its columns from first to last.
         */
        public void update(ColumnData cd) {
            int i1 = cd.getColumnNo1();
            int i2 = cd.getColumnNo2();
            
            int n = -1;
            // Cells without valid column numbers are logged and skipped.
            if((i2 < 0) ||
               (i1 < 0) ||
               (i2 < i1)) {
                Logger.log(this, "Invalid column no found C1=" + i1 + ", C2=" + i2 + ".", Logger.ERROR);
                return;
            }

            float sum = 0;
            
            n = i2 + 1;
            int emptyCount = 0;
            checkArraySize(n);
            for(int i=i1; i <= i2; i++) {
                if(mColWidth.get(i).getActual() < 0) {
                    emptyCount++;
                } else {
                    sum += mColWidth.get(i).getActual();
                }
            }
            // Use the larger of the cell width and the content width.
            float contWidth = cd.mRoundW;
            if (cd.mContentWidth > contWidth)
		contWidth = cd.mContentWidth;

            // Empty columns share what the known columns leave; e.g. a 120-point cell over three
            // columns with one known at 40 gives the other two (120 - 40) / 2 = 40 each. When the
            // known columns already exceed the cell, each empty one gets the minimum width.
            if(emptyCount > 0) {
                if(i2 == i1) {
                    setColumnWidth(i1, contWidth, cd);
                } else {
                    float diff = (contWidth - sum)/ emptyCount;
                    if(diff < 0) {
                        diff = mMinColumnWidth;
                    }
                    for(int i=i1; i <= i2; i++) {
                        if(mColWidth.get(i).getActual() < 0) {
                            setColumnWidth(i, diff, cd);
                        }
                    }
                }
            } else {
                // With all columns known, the difference is split evenly and added to each; e.g.
                // two 30-point columns under a 100-point cell become 50 each, and a negative share
                // changes nothing, since widths only grow.
                float diff = (contWidth - sum)/ (i2 - i1 + 1);
                for(int i=i1; i <= i2; i++) {
                    float newWidth = mColWidth.get(i).getActual() + diff;
                    setColumnWidth(i, newWidth, cd);
                }
            }
        }
        
        /**
         * Boundaries from the limited widths; e.g. widths 10, 48 and 20 give 0, 10, 58 and 78.
         */
        public ArrayList<Float> calcColPositions() {
            if(mPosArray == null) {
                mPosArray = new ArrayList<Float>(mColWidth.size() + 10);
            } else {
                mPosArray.clear();
            }
            
            mPosArray.add(FLOAT_ZERO);
            float sum = 0;
            for(int i=0; i < mColWidth.size(); i++) {
                sum += mColWidth.get(i).getLimited();
                mPosArray.add(new Float(sum));
            }

            return mPosArray;
        }
    }
/**
 * Matches the five arguments taken by addColumn and calcColInfo.
 */
public int getParamCount() {
	return 5;
}
    
    /**
     * Prints the runtime class path and does not touch the column logic.
     */
    public static void main(String[] args) {
        System.out.println("classpath=");
        System.out.println(System.getProperty("java.class.path"));
    }
}

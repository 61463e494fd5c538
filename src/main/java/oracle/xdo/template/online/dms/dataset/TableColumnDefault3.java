/*
 * Stores one typed column of a table, keeping rows below mInMemoryRows in primitive arrays split
 * into pages of 4096 rows and writing later rows to a temporary file as fixed-width records: 4
 * bytes for INTEGER and KEY, 8 for DOUBLE, LONG and DATE, 1 for BOOLEAN. Each setter chooses
 * memory or file from the row number and the mCommitToFile flag; a setter's file write seeks to
 * the end, pads skipped rows with the type's NullData record through writeNull, then appends, so
 * file rows are expected in ascending order. Each getter either indexes a page or seeks to (row -
 * mInMemoryRows) times the record width and reads. commitData fills rows up to a count with null
 * sentinels, adds child rows when a child table trails its parent, and back-fills unset keys so
 * each key marks where its child row range starts. derive hands the same temp file and handle to a
 * new column.
 */
package oracle.xdo.template.online.dms.dataset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import oracle.xdo.common.io.BE;
import oracle.xdo.common.io.BufferedRandomAccessFile;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.common.util.FormatUtil;
import oracle.xdo.common.util.ThreadContext;
import oracle.xdo.template.online.dms.common.IData;

/**
 * Table column that keeps the first rows in paged in-memory arrays and
 * stores the remaining rows in a temporary file.
 */
public class TableColumnDefault3 extends TableColumn {
  //For paging
  private int PAGE_SIZE = 4096;
  /**
   * PAGE_MASK and SHIFT split a row number into page = row >>> SHIFT and offset = row & PAGE_MASK.
   * With PAGE_SIZE 4096, which is 2 to the 12th, row 5000 gives page 1 and offset 904. The three
   * values only work together while PAGE_SIZE is a power of two and SHIFT is its base-2 logarithm.
   */
  private int PAGE_MASK = PAGE_SIZE-1;
  private int SHIFT = 12;

  //Data store for in memory rows
  private Object[] mPage = null;
  /**
   * mPages counts the allocated pages at the front of mPage. Each page's array type follows
   * dataType: double[] for DOUBLE, int[] for INTEGER and KEY, long[] for DATE and LONG, byte[] for
   * BOOLEAN. Readers cast without checking, so dataType must not change once pages exist.
   */
  private int mPages = 0;
  /**
   * mPageCapacity is the length of mPage, which can be larger than mPages. extend doubles it when
   * a row's page does not fit, and initializeRead sets it to exactly the pages it allocates.
   */
  private int mPageCapacity = 0;
  private boolean link=false;

	//Data store for xpt scalable mode
	private BufferedRandomAccessFile mTmpFileRaf = null;
	/**
	 * mTmpFile and the handle declared above it stay null when creating the file fails. derive
	 * passes both to the derived column, so two columns can share one handle and its file
	 * position.
	 */
	private File mTmpFile = null;
	/**
	 * mCurrRow holds the file index (row - mInMemoryRows) of the latest file read. Each file read
	 * sets it before seeking, so no read depends on an earlier one.
	 */
	private int mCurrRow = 0;
    protected Properties mProperties;
    /**
     * mInMemoryRows is the split point: rows below it go to pages, rows at or above it go to the
     * file. The memory branches of the setters and of getString and the number getters also
     * require it to be positive, so at 0 those calls use the file for every row.
     */
    private int mInMemoryRows=0;
    /**
     * mRowCount counts the records in the temp file, padding included. While a column only
     * appends, this is also the file index where the next append lands, which is how writeNull
     * tells how many rows were skipped.
     */
    private int mRowCount=0;
    /**
     * mCommitToFile is set only inside commitData's fill loops. While it is true, setters write to
     * the file whatever the row number is, and writeNull skips padding. commitData clears it
     * before returning.
     */
    private boolean mCommitToFile=false;
    /**
     * mMemoryRowCount goes up on each in-memory set, including repeated sets of the same row.
     * commitData adds it to mRowCount to find the first row its file-side fill loop writes.
     */
    private int mMemoryRowCount=0;
    /**
     * prevRow is the last row setKeyIfNull appended to the file. A repeated call for that row is
     * skipped, except for row 0: prevRow also starts at 0, so a call for row 0 is always written.
     */
    private int prevRow=0;

  /**
   * rowCount becomes the split point mInMemoryRows. The page map starts with 256 empty slots,
   * enough for 1,048,576 rows before it must grow, and no pages; extend allocates pages on the
   * first in-memory write. The temp file is created at once, even when rowCount is large enough
   * that the file may never be used.
   */
  public TableColumnDefault3(int rowCount) {
		mPageCapacity = 256;
		mPage = new Object[mPageCapacity];		
		mPages = 0;
		mInMemoryRows = rowCount;
		createStorageFile();
	}
    
    /*
     * Creates the temporary file that stores the rows beyond the in-memory limit.
     */
    private void createStorageFile() {
		// The directory comes from the thread context key "tempDirectory". On IOException the
		// error is logged and both file fields stay null, which leaves the column with no file
		// store.
		try {
			mTmpFile = TmpFile.createTmpFile("TmpTable", "col", (String)ThreadContext.contextGet("tempDirectory"));
    		// A 2048-byte buffer is used. The read path seeks before every read, and writes only
    		// append at the end of the file.
    		mTmpFileRaf = new BufferedRandomAccessFile(mTmpFile, "rw", 2048);
    		Logger.log("Created temp file to store table rows xpt scalable : "+mTmpFile.getAbsolutePath(), Logger.STATEMENT);
    	}catch (IOException e) {
            Logger.log("Failed to create temp file for xpt scalable mode. ", e, Logger.EXCEPTION);
        }
	}
  
  /**
   * Only the schema fields and the split point are copied. The derived column starts with its own
   * empty page map and zero counters, but it reads and appends through this column's file handle.
   */
  public TableColumn derive() {
    // This constructor call already creates a fresh temp file. It is closed and deleted, then
    // replaced with the shared one.
    TableColumnDefault3 derived = new TableColumnDefault3(mInMemoryRows);
    derived.cleanUp();
    derived.columnType = Column.COLUMN_TYPE.FIELD;
    derived.table = table;
    derived.name = name;
    derived.dataType = dataType;
    // The child table is cleared and the column type is forced to FIELD, so commitData's key
    // back-fill has no child table to work with on the derived column.
    derived.childTable = null;
    // Both fields point at this column's objects. Calling cleanUp on either column closes the
    // handle and deletes the file the other column also uses.
    derived.mTmpFile=mTmpFile;
    derived.mTmpFileRaf=mTmpFileRaf;
    derived.mInMemoryRows=mInMemoryRows;
    return derived;
  }
  
  /**
   * Brings the column up to rowNo rows in two stages. First, when the owning table has a parent
   * with more rows than the table itself, it adds table rows until the counts match. Then it
   * writes the type's null sentinel into rows below rowNo that were never set and, for KEY
   * columns, replaces -1 keys with the start of the next child range.
   */
  public void commitData(int rowNo) {
      // The padding stage needs both a table and a parent table. A top-level table skips straight
      // to the fill stage.
      if((this.table != null) && (this.table.getParent() != null)){
          int parentRowCount = this.table.getParent().getRowCount();
          int childRowCount = this.table.getRowCount();           
          // This branch serves data columns: neither KEY nor the column named "..". Example: a
          // parent with 5 rows and a child with 3 runs the loop twice. Parent row 3 gets key 3 and
          // new child row 3 gets column 0 set to 3; then parent row 4 gets key 4 and child row 4
          // gets 4.
          if(this.dataType != IData.TYPE.KEY && this.name.equals("..") == false && childRowCount < parentRowCount){
              Table mTable = null;
              int mRow = 0;
              int mColumn = 0;
              int parentRow = 0;
              while(childRowCount < parentRowCount){
                mTable = table.getParent();
                Table childTable = table;
                // mRow is the child's row count before the add. It is used both as the parent row
                // to key and as the key value, so parent row n points at child row n. setKeyIfNull
                // leaves a parent key that is already set alone.
                mRow = childTable.getRowCount();
                mColumn = mTable.getColumn(this.table.getName());
                parentRow = mRow;
                mTable.setKeyIfNull(mRow, mColumn,childTable.getRowCount());
                mTable = childTable;
                mRow = mTable.addRow();
                // Column 0 of the new child row is set to the parent row number, which links the
                // child row back to its parent.
                mTable.setIntValue(mRow, 0, parentRow);
                childRowCount++;
                
                //add the rest column data
                for (int i = 0; i < mTable.getColumnCount(); i++) {
                  if(mTable.getColumnName(i).equals("..") || mTable.getType(i).equals(IData.TYPE.KEY) ) {
                    continue;
                  }
                      else if (mTable.getType(i) == IData.TYPE.DOUBLE) {
                        mTable.setDoubleValue(mRow, i, Double.MIN_VALUE);
                      }
                    else if (mTable.getType(i) == IData.TYPE.INTEGER) {
                        mTable.setIntValue(mRow, i, Integer.MIN_VALUE);
                      }
                      else if (mTable.getType(i) == IData.TYPE.DATE) {                      
                        mTable.setDate(mRow, i, IData.DATE_NULL);
                      }
                      else if (mTable.getType(i) == IData.TYPE.LONG) {
                        mTable.setLongValue(mRow, i, Long.MIN_VALUE);
                      }                      
                      else if (mTable.getType(i) == IData.TYPE.STRING) {
                        mTable.setString(mRow, i, null);
                      }                      
                      else if (mTable.getType(i) == IData.TYPE.BOOLEAN) {
                        mTable.setIntValue(mRow, i, IData.BOOLEAN_NULL.byteValue());
                      } 
                }
              }
            }
            else if(this.dataType == IData.TYPE.KEY && this.name.equals("..") == false &&  table.getName().startsWith("LIST") && childRowCount < parentRowCount){
               Table mTable = null;
               int mRow = 0;
               int mColumn = 0;
               int parentRow = 0;
              while(childRowCount < parentRowCount){
                mTable = table.getParent();
                Table childTable = table;
                mRow = childTable.getRowCount();
                mColumn = mTable.getColumn(this.table.getName());
                parentRow = mRow;
                mTable.setKeyIfNull(mRow, mColumn,childTable.getRowCount());
                mTable = childTable;
                mRow = mTable.addRow();
                mTable.setIntValue(mRow, 0, parentRow);
                childRowCount++;
                //add rows to the nested child tables
                for (int i = 0; i < childTable.getColumnCount(); i++) {
                  Table t = childTable.getChildTable(i);
                  if(t == null || t.getType(i)==IData.TYPE.KEY  || t.getName().equals("..")) continue;
                  mTable.setKeyIfNull(childTable.getRowCount(), i, childTable.getRowCount());
                  parentRow = childTable.getRowCount();
                  mRow = t.addRow();
                  t.setIntValue(mRow, 0, mRow);
                  // When this column's child table is the nested table's context table, each
                  // non-key, non-".." column of that context table gets its null sentinel at the
                  // new row. These writes go straight to the column objects.
                  if(this.childTable.equals(t.getContextTable())){
                    Table tempTable = t.getContextTable();
                    for (int x = 0; x < tempTable.getColumnCount(); x++) {
                      if(tempTable.getColumnName(x).equals("..") || tempTable.getType(x).equals(IData.TYPE.KEY) ) continue;                                
                      TableColumn dataTable = tempTable.getInternalTableColumn(x);
                      if(dataTable.dataType == IData.TYPE.DOUBLE)
                        dataTable.setDoubleValue(mRow,Double.MIN_VALUE);
                      else if(dataTable.dataType == IData.TYPE.INTEGER){
                        dataTable.setIntValue(mRow, Integer.MIN_VALUE);
                      }
                      else if(dataTable.dataType == IData.TYPE.DATE){
                        dataTable.setDate(mRow, IData.DATE_NULL);              
                      }
                      else if(dataTable.dataType == IData.TYPE.LONG){
                        dataTable.setLongValue(mRow, Long.MIN_VALUE);
                      }                      
                      else if(dataTable.dataType == IData.TYPE.STRING){
                        dataTable.setString(mRow, null);
                      }                      
                      else if(dataTable.dataType == IData.TYPE.BOOLEAN){
                        dataTable.setIntValue(mRow, IData.BOOLEAN_NULL.byteValue());
                      } 
                    }                    
                  }
                }
              }
          }
      }
      
    // nextRow is the first row that no allocated page covers. With 2 pages it is 8192. Rows below
    // it already hold a stored value, the sentinel that extend filled in, or the zero that
    // initializeRead left.
    int nextRow = mPages * PAGE_SIZE;
   
     switch (dataType) {
    case DOUBLE:
             // In-memory fill: used when rowNo does not pass the split point. Only rows from
             // nextRow up to rowNo - 1 are set. Example: with 1 page and rowNo 5000, rows 4096 to
             // 4999 are set. The first set calls extend, which allocates page 1 already filled
             // with sentinels.
             if(mInMemoryRows>0 && rowNo <=mInMemoryRows){
                for (int row = nextRow; row < rowNo; row++) {
                   mCommitToFile=false;                 
                   setDoubleValue(row, Double.MIN_VALUE);
                }
             }
             else{
                // File-side fill: starts at the count of values written so far. Example: with
                // mInMemoryRows 100, 100 memory writes, 3 file records and rowNo 110, rows 103 to
                // 109 are written. Rows above mInMemoryRows set mCommitToFile, so writeNull does
                // not pad and each row's sentinel is appended in turn.
                for (int row = mRowCount+mMemoryRowCount; row < rowNo; row++) {
                 if(row<=mInMemoryRows)
                   mCommitToFile=false;
                 else
                   mCommitToFile=true;                   
                 setDoubleValue(row, Double.MIN_VALUE);
               }
             }
            
             break;
    case INTEGER:
        if(mInMemoryRows>0 && rowNo <=mInMemoryRows){
                     for (int row = nextRow; row < rowNo; row++) {
                      mCommitToFile=false;                     
                      setIntValue(row, Integer.MIN_VALUE);
                     }
             }
             else{
                for (int row = mRowCount+mMemoryRowCount; row < rowNo; row++) { 
                    if(row<=mInMemoryRows)
                      mCommitToFile=false;
                    else
                      mCommitToFile=true;                    
                        setIntValue(row, Integer.MIN_VALUE);
                }
             }
             break;
    case DATE:
                if(mInMemoryRows>0 && rowNo <=mInMemoryRows){ 
                    for (int row = nextRow; row < rowNo; row++) {
                      mCommitToFile=false;                     
                      setDate(row, IData.DATE_NULL);
                    }
                }
                else{
                   for (int row = mRowCount+mMemoryRowCount; row < rowNo; row++) {
                      if(row<=mInMemoryRows)
                        mCommitToFile=false;
                      else
                        mCommitToFile=true;                      
                       setDate(row, IData.DATE_NULL);                       
                   }    
                }
        break;
    case LONG:
                if(mInMemoryRows>0 && rowNo <=mInMemoryRows){ 
                    for (int row = nextRow; row < rowNo; row++) {
                      mCommitToFile=false;
                      setLongValue(row, Long.MIN_VALUE);
                    }
                }
                else{
                   for (int row = mRowCount+mMemoryRowCount; row < rowNo; row++) {
                     if(row<=mInMemoryRows)
                       mCommitToFile=false;
                     else
                       mCommitToFile=true;                        
                     setLongValue(row, Long.MIN_VALUE);
                   }    
                }        
        break;
    // BOOLEAN columns get no fill. Unset in-memory rows keep whatever their page already holds.
    case BOOLEAN:
        break;
    case KEY:
              // The KEY fill passes -1 to setKeyIfNull. In memory this changes no stored key,
              // because only slots holding -1 are replaced, but it allocates pages and moves the
              // counter. On the file side it appends -1 for each row that prevRow does not match.
              if(mInMemoryRows>0 && rowNo <=mInMemoryRows){ 
                    for (int row = nextRow; row < rowNo; row++) {
                    mCommitToFile=false;
                        setKeyIfNull(row, -1);
                    }
               	}
			else{
				for (int row = mRowCount+mMemoryRowCount; row < rowNo; row++) {
				if(row<=mInMemoryRows)
				mCommitToFile=false;
				else
				mCommitToFile=true;
					setKeyIfNull(row, -1);
                }   
			}

        // Back-fill of unset keys. Example: a child with 10 rows and keys [0, -1, 4, -1]. Row 3
        // becomes 10, row 2 keeps 4 and sets next to 4, row 1 becomes 4, and row 0 keeps 0, which
        // gives [0, 4, 4, 10]. Rows 1 and 3 now have empty ranges, which isEmptyOrNull reports as
        // empty.
        if(this.childTable != null){
            int next = this.childTable.getRowCount();
            int value;
            // The walk goes backward so next always holds the key of the nearest later row that
            // has one, or the child row count past the last row.
            for (int row = rowNo - 1; row >= 0; row--) {
              value=getIntValue(row);              
                  if (value == -1){ 
                      // mCommitToFile is cleared so that setIntValue uses the page for a row below
                      // the split point.
                      if(row<mInMemoryRows){
                       mCommitToFile=false;
                       setIntValue(row, next);
                      } else {
                        try{
                          // A file row is overwritten in place at file index (row - mInMemoryRows)
                          // times 4 and flushed at once. This is the only write in the class that
                          // does not go through writeNull's seek to the end.
                          mTmpFileRaf.seek((long)(row - mInMemoryRows) * 4);
                          mTmpFileRaf.write(ByteBuffer.allocate(4).putInt(next).array());
                          mTmpFileRaf.flush();
                        }catch(IOException e){
                          Logger.log("TableColumnDefault3.commitData:Key", e, Logger.EXCEPTION);
                        }
                      }
                  } else {
                      next = value;
                  }
              }
        }
            break;
        default:
        	Logger.log(this, "Unknown data type TableColumnDefault3.commitData", Logger.EXCEPTION);
            break;
          }
          // Clearing the flag makes later setters choose memory or file by row again.
          mCommitToFile=false;
    }

    /**
     * Hands off to allocate, which allocates nothing. Pages come later from extend, or all at once
     * from initializeRead.
     */
    public void intialize(int capacity) {
        allocate(capacity);
    }

    public void allocate(int capacity) {
        // Pages are allocated on demand in extend()
    }

    /**
     * No work is needed here, because extend grows the page map itself.
     */
    public void resize(int capacity, int newCapacity) {
    }

    /**
     * Rounds capacity up to whole pages: 5000 gives 1 full page plus a remainder of 904, so 2
     * pages. 4096 gives exactly 1 page, and 0 gives an empty map, which extend later grows from 0
     * to 1. Any existing pages are replaced. The new pages are zero-filled by Java rather than
     * sentinel-filled, so rows that are never written read back as 0.
     */
    public void initializeRead(int capacity) {
      int pages = capacity >>> SHIFT;
      int offset = capacity & PAGE_MASK;
      if (offset!=0) pages++;
      mPageCapacity = pages;
      mPage = new Object[mPageCapacity];
      mPages = 0;
      // For an unknown data type the map is sized but left without pages, and the error is logged.
      switch (dataType) {
          case DOUBLE:
            while (mPages < pages)
               mPage[mPages++] = new double[PAGE_SIZE];
            break;
          case INTEGER:
          case KEY:
            while (mPages < pages)
               mPage[mPages++] = new int[PAGE_SIZE];
            break;
          case DATE:
          case LONG:
            while (mPages < pages)
               mPage[mPages++] = new long[PAGE_SIZE];
            break;
          case BOOLEAN:
            while (mPages < pages)
               mPage[mPages++] = new byte[PAGE_SIZE];
            break;
	        default:
	        	Logger.log(this, "Unknown data type TableColumnDefault3.initializeRead", Logger.EXCEPTION);
            break;
      }
    }
    
    //Grows the page map and allocates the pages up to the one holding the row
    private void extend(int row) {
      // Example: with capacity 256 and row 2,000,000, the page is 488. The map doubles to 512, and
      // then pages from mPages up to 488 are allocated.
      final int page = row >>> SHIFT;
      final int offset = row & PAGE_MASK;

       // Doubling starts from 1 when the capacity is 0, which is the case after initializeRead(0).
       // The old slots are copied, so existing pages keep their index.
       while (page >= mPageCapacity) {
        int newCapacity = (mPageCapacity == 0) ? 1 : mPageCapacity * 2;
        Object[] newPage = new Object[newCapacity];
        System.arraycopy(mPage, 0, newPage, 0, mPageCapacity);
        mPage = newPage;
        mPageCapacity = newCapacity;
       }
       
      // New pages are filled with the sentinel that isEmptyOrNull treats as null:
      // Double.MIN_VALUE, Integer.MIN_VALUE, Long.MIN_VALUE for both DATE and LONG, BOOLEAN_NULL,
      // and -1 for KEY. Rows that are never written in an allocated page therefore read as null.
      switch (dataType) {
          case DOUBLE:
            while (mPages <= page) {
                double[] ddata = new double[PAGE_SIZE];
                Arrays.fill(ddata,Double.MIN_VALUE);
                mPage[mPages++] = ddata;
            }
            break;
          case INTEGER:
            while (mPages <= page) {
                int[] idata = new int[PAGE_SIZE];
                Arrays.fill(idata,Integer.MIN_VALUE);
                mPage[mPages++] = idata;
            }
            break;
          case DATE:
            while (mPages <= page) {
                long[] dadata = new long[PAGE_SIZE];
                Arrays.fill(dadata,Long.MIN_VALUE);
                mPage[mPages++] = dadata;
            }
            break;
          case LONG:
            while (mPages <= page) {
                long[] ldata = new long[PAGE_SIZE];
                Arrays.fill(ldata,Long.MIN_VALUE);
                mPage[mPages++] = ldata;
            }
            break;
          case BOOLEAN:
            while (mPages <= page) {
                byte[] bdata = new byte[PAGE_SIZE];
                Arrays.fill(bdata,IData.BOOLEAN_NULL.byteValue());
                mPage[mPages++] = bdata;
            }
            break;
          case KEY:
            while (mPages <= page) {
              int[] kdata = new int[PAGE_SIZE];
              Arrays.fill(kdata,-1);
              mPage[mPages++] = kdata;
            }
            break;
        default:
        	Logger.log(this, "Unknown data type TableColumnDefault3.extend", Logger.EXCEPTION);
            break;
      }
    }

    /**
     * The in-memory side reads the page directly, so the page holding the row must already be
     * allocated. A row below mInMemoryRows on an unallocated page has no array to read. Each type
     * is compared with its own null sentinel.
     */
    public boolean isEmptyOrNull(int row) {
      if (row<mInMemoryRows) { 
	    	long pos = 0;
        final int page = row >>> SHIFT;
        final int offset = row & PAGE_MASK;
		   switch (dataType) {
	          case DOUBLE:
	          	double[] data = (double[])mPage[page];
	          	return data[offset] == Double.MIN_VALUE;
	          case INTEGER:
	          	int[] idata = (int[])mPage[page];
	          	return idata[offset] == Integer.MIN_VALUE;
	          case DATE:
	          case LONG:
	          	long[] ldata = (long[])mPage[page];
	          	return ldata[offset] == Long.MIN_VALUE;
	          case BOOLEAN:
	          	byte[] bdata = (byte[])mPage[page];
	          	return bdata[offset] == IData.BOOLEAN_NULL.byteValue();
	          case KEY:
	          	int[] kdata = (int[])mPage[page];
	          	if (kdata[offset]==-1) return true;
	          	// A key counts as empty when it equals the next row's key, meaning its child range
	          	// has zero rows. The last row is empty when its key equals the child row count.
	          	if (row+1 < this.table.getRowCount()) return (getIntValue(row+1) == kdata[offset]);
	          	return (kdata[offset] == this.childTable.getRowCount());
	        default:
	        	Logger.log(this, "Unknown data type TableColumnDefault3.isEmptyOrNull", Logger.EXCEPTION);
	            break;
	        
        }
      }else {
    	//Read rows from the temp file
    	switch (dataType) {
          // The file side goes through the getters, so each test seeks and reads, and a KEY test
          // also reads the next row. For BOOLEAN, getIntValue turns a negative stored byte into
          // Integer.MIN_VALUE, which is the value tested here.
          case DOUBLE:
        	 return getDoubleValue(row) == Double.MIN_VALUE;
          case INTEGER:
        	  return getIntValue(row) == Integer.MIN_VALUE;
          case DATE:
          case LONG:
        	  return  getLongValue(row) == Long.MIN_VALUE;
          case BOOLEAN:
        	  return getIntValue(row) == Integer.MIN_VALUE;
          case KEY:
        	  int key = getIntValue(row);
        	  if (key==-1) return true;
        	  if (row + 1 < this.table.getRowCount()) return (getIntValue(row + 1)== key);
        	  return (key == this.childTable.getRowCount());
          default:
        	  Logger.log(this, "Unknown data type TableColumnDefault3.isEmptyOrNull", Logger.EXCEPTION);
        	  break;
    	}
    }
    return false;
  }

  public String getString(int row) {
      // The page is used only when the row is below a positive split point. Each type is turned
      // into text: plain numbers for DOUBLE, INTEGER, KEY and LONG, an XSD string for DATE.
      if (row < mInMemoryRows && mInMemoryRows > 0) {
      final int page = row >>> SHIFT;
      final int offset = row & PAGE_MASK;
          switch (dataType) {
          case DOUBLE:
              double[] ddata = (double[])mPage[page];
              return Double.toString(ddata[offset]);
          case INTEGER:
          case KEY:
              int[] idata = (int[])mPage[page];
              return Integer.toString(idata[offset]);
        // A DATE holding the Long.MIN_VALUE sentinel gives null instead of a formatted date.
        case DATE: {
						long[] dadata = (long[])mPage[page];
						long d = dadata[offset];
						if (d!=Long.MIN_VALUE) {
						    Date date = new Date(d);
						    return FormatUtil.dateToXSDString(date);
					}else
						  return null;
        }
          case LONG:
              long[] ldata = (long[])mPage[page];
              return Long.toString(ldata[offset]);
          // A BOOLEAN gives "true" for 1, "false" for 0, and an empty string for any other byte,
          // such as the null byte.
          case BOOLEAN:
              byte[] bdata = (byte[])mPage[page];
              if (bdata[offset] == 1)
                  return "true";
              else if (bdata[offset] == 0)
                  return "false";
              return "";
          default:
          	  Logger.log(this, "Unknown data type TableColumnDefault3.getString", Logger.EXCEPTION);
              return null;
          }
      }else {//Read rows from the temp file
    	 // File side: mCurrRow becomes row - mInMemoryRows. Example: with mInMemoryRows 100, row
    	 // 103 is file index 3, which is byte 12 for INTEGER or KEY, byte 24 for DOUBLE, LONG or
    	 // DATE, and byte 3 for BOOLEAN.
    	 long pos =0;
    	 // Row mInMemoryRows is file index 0. The seek to 0 here is followed by the seek to the
    	 // computed position below.
    	 if (row==mInMemoryRows){
             mCurrRow = 0;
             try{mTmpFileRaf.seek(0);}catch (IOException e) { Logger.log("TableColumnDefault3.getString", e, Logger.EXCEPTION);}
         }
    	 else if(row > mInMemoryRows){
    		 mCurrRow = row-mInMemoryRows;
    	 }
         switch (dataType) {
         case DOUBLE:             
        	 pos = mCurrRow * 8;
			try {
				mTmpFileRaf.seek(pos);
				return Double.toString(readDouble(mTmpFileRaf));
			} catch (EOFException e) {
				Logger.log("TableColumnDefault3.getString:Double", e, Logger.EXCEPTION);
			}catch (IOException e) {
				Logger.log("TableColumnDefault3.getString:Double", e, Logger.EXCEPTION);
			}
         case INTEGER:
         case KEY:
        	 pos = mCurrRow * 4;
			try {
				mTmpFileRaf.seek(pos);
				return Integer.toString(BE.readInt32(mTmpFileRaf));
			} catch (EOFException e) {
				Logger.log("TableColumnDefault3.getString:Integer", e, Logger.EXCEPTION);
			}catch (IOException e) {
				Logger.log("TableColumnDefault3.getString:Integer", e, Logger.EXCEPTION);
			}
        	case DATE:
        		pos = mCurrRow * 8;
				try {
					mTmpFileRaf.seek(pos);
					long time = readLong(mTmpFileRaf);
					// A stored DATE_NULL is returned as null; any other value is formatted as an
					// XSD date string.
					if(time==Long.MIN_VALUE)
						return null;
					Date inDate = new Date();
					inDate.setTime(time);
					return FormatUtil.dateToXSDString(inDate);
				} catch (EOFException e) {
					Logger.log("TableColumnDefault3.getString:Date", e, Logger.EXCEPTION);
				}catch (IOException e) {
					Logger.log("TableColumnDefault3.getString:Date", e, Logger.EXCEPTION);
				}
        	case LONG:
        		pos = mCurrRow * 8;
				try {
					mTmpFileRaf.seek(pos);
					return Long.toString(readLong(mTmpFileRaf));
				} catch (EOFException e) {
					Logger.log("TableColumnDefault3.getString:Long", e, Logger.EXCEPTION);
				}catch (IOException e) {
					Logger.log("TableColumnDefault3.getString:Long", e, Logger.EXCEPTION);
				}
          case BOOLEAN:
        	 pos = mCurrRow * 1;
 			 try {
 				mTmpFileRaf.seek(pos);
 				// BOOLEAN records are 1 byte and map to text the same way as the in-memory bytes.
 				int i = BE.readInt8(mTmpFileRaf);
 				if(i==1)
					return "true";
				else if (i==0)
					return "false";
				else
		              return "";
 			} catch (EOFException e) {
 				Logger.log("TableColumnDefault3.getString:Boolean", e, Logger.EXCEPTION);
 			}catch (IOException e) {
 				Logger.log("TableColumnDefault3.getString:Boolean", e, Logger.EXCEPTION);
 			}
        	 
         default:
        	 break;
         }
     }
      // null is returned when no branch produced a value.
      return null;
  }

  // Float/Double
  public double getDoubleValue(int row) {
      // Turns the stored value into a double. INTEGER, KEY and LONG are widened, DATE always gives
      // NaN, and BOOLEAN gives 0 or 1, with a negative byte turned into Double.MIN_VALUE, the
      // DOUBLE null sentinel.
      long pos = 0;
      if (row < mInMemoryRows && mInMemoryRows > 0){
    	  final int page = row >>> SHIFT;
          final int offset = row & PAGE_MASK;
      switch (dataType) {
      case DOUBLE:
    	  double[] data = (double[])mPage[page];
          return data[offset];
      case INTEGER:
      case KEY:
    	  int[] idata = (int[])mPage[page];
          return idata[offset];
      case DATE:
    	  return Double.NaN;
      case LONG:
    	  long[] ldata = (long[])mPage[page];
          return ldata[offset];
      case BOOLEAN:
    	  byte[] bdata = (byte[])mPage[page];
          if (bdata[offset] >= 0)
              return bdata[offset];
          return Double.MIN_VALUE;
      default:
    	  Logger.log(this, "Error: TableColumnDefault3.getDoubleValue - unknown data type", Logger.EXCEPTION);
          return Double.MIN_VALUE;
      }
      }else {
      //Read rows from temp file
      if (row==mInMemoryRows){
          mCurrRow = 0;
          try{mTmpFileRaf.seek(0);}catch (IOException e) { Logger.log("TableColumnDefault3.getDoubleValue", e, Logger.EXCEPTION);}
      }
      else if(row > mInMemoryRows){
          mCurrRow = row-mInMemoryRows;
      }
      // File records are read at file index times width: 8 bytes for DOUBLE and LONG, 4 for
      // INTEGER and KEY, 1 for BOOLEAN. DATE returns NaN without reading.
      switch (dataType) {
        case DATE:
       	 return Double.NaN;
        case DOUBLE:
       	 pos = mCurrRow * 8;
		try {
			mTmpFileRaf.seek(pos);
			return readDouble(mTmpFileRaf);
		} catch (EOFException e) {
			Logger.log("TableColumnDefault3.getDoubleValue:Double", e, Logger.EXCEPTION);
		}catch (IOException e) {
			Logger.log("TableColumnDefault3.getDoubleValue:Double", e, Logger.EXCEPTION);
		}
        case INTEGER:
        case KEY:
       	 pos = mCurrRow * 4;
			try {
				mTmpFileRaf.seek(pos);
				return BE.readInt32(mTmpFileRaf);
			} catch (EOFException e) {
				Logger.log("TableColumnDefault3.getDoubleValue:Integer", e, Logger.EXCEPTION);
			}catch (IOException e) {
				Logger.log("TableColumnDefault3.getDoubleValue:Integer", e, Logger.EXCEPTION);
			}
        	case LONG:
        		pos = mCurrRow * 8;
				try {
					mTmpFileRaf.seek(pos);
					return readLong(mTmpFileRaf);
				} catch (EOFException e) {
					Logger.log("TableColumnDefault3.getDoubleValue:Long", e, Logger.EXCEPTION);
				}catch (IOException e) {
					Logger.log("TableColumnDefault3.getDoubleValue:Long", e, Logger.EXCEPTION);
				}
         case BOOLEAN:
        	 pos = mCurrRow * 1;
 			try {
 				mTmpFileRaf.seek(pos);
 				int i = BE.readInt8(mTmpFileRaf);
    	        if (i < 0)
    	            return Double.MIN_VALUE;
    	        return i;
 			} catch (EOFException e) {
 				Logger.log("TableColumnDefault3.getDoubleValue:Boolean", e, Logger.EXCEPTION);
 			}catch (IOException e) {
 				Logger.log("TableColumnDefault3.getDoubleValue:Boolean", e, Logger.EXCEPTION);
 			}
        default:
        	  Logger.log(this, "Error: TableColumnDefault3.getDoubleValue - unknown data type", Logger.EXCEPTION);
        	  break;
      }
      }
      // The fallback is Double.MIN_VALUE, which isEmptyOrNull treats as null for DOUBLE columns.
      return Double.MIN_VALUE;
  }

  // Integer
  public int getIntValue(int row) {
    // Turns the stored value into an int. DOUBLE is cut toward zero (3.9 gives 3, -3.9 gives -3).
    // LONG keeps the low 32 bits, so 4,294,967,297 gives 1. DATE gives Integer.MIN_VALUE. The page
    // and offset are only used by the memory branch.
    final int page = row >>> SHIFT;
    final int offset = row & PAGE_MASK;
        if (row < mInMemoryRows && mInMemoryRows > 0){
            switch (dataType) {
              case DOUBLE:
                  double[] data = (double[])mPage[page];
                  return (int)data[offset];
              case INTEGER:
              case KEY:
                  int[] idata = (int[])mPage[page];
                  return idata[offset];
              case DATE:
              	return Integer.MIN_VALUE;
              case LONG:
              	long[] ldata = (long[])mPage[page];
                  return (int)ldata[offset];
              // A negative BOOLEAN byte is reported as Integer.MIN_VALUE. isEmptyOrNull relies on
              // this for file-side BOOLEAN rows.
              case BOOLEAN:
                  byte[] bdata = (byte[])mPage[page];
                  if (bdata[offset] >= 0)
                      return bdata[offset];
                  return Integer.MIN_VALUE;
        	default:
        		Logger.log(this, "Error: TableColumnDefault3.getIntValue - unknown data type", Logger.EXCEPTION);
            }
        }else {
        // File side: the same file index and record widths as getString, with the value cast to
        // int after reading.
        long pos = 0;
        if (row == mInMemoryRows) {
            mCurrRow = 0;
            try {
                mTmpFileRaf.seek(0);
            } catch (IOException e) {
                Logger.log("TableColumnDefault3.getIntValue", e, Logger.EXCEPTION);
            }
        } else if (row > mInMemoryRows) {
            mCurrRow = row - mInMemoryRows;
        }

        switch (dataType) {
        case DATE:
            return Integer.MIN_VALUE;
        case DOUBLE:
            pos = mCurrRow * 8;
            try {
                mTmpFileRaf.seek(pos);
                return (int)readDouble(mTmpFileRaf);
            } catch (EOFException e) {
                Logger.log("TableColumnDefault3.getIntValue:Double", e, Logger.EXCEPTION);
            } catch (IOException e) {
                Logger.log("TableColumnDefault3.getIntValue:Double", e, Logger.EXCEPTION);
            }
        case INTEGER:
        case KEY:
            pos = mCurrRow * 4;
            try {
                mTmpFileRaf.seek(pos);
                return BE.readInt32(mTmpFileRaf);
            } catch (EOFException e) {
                Logger.log("TableColumnDefault3.getIntValue:Integer", e, Logger.EXCEPTION);
            } catch (IOException e) {
                Logger.log("TableColumnDefault3.getIntValue:Integer", e, Logger.EXCEPTION);
            }
        case LONG:
            pos = mCurrRow * 8;
            try {
                mTmpFileRaf.seek(pos);
                return (int)readLong(mTmpFileRaf);
            } catch (EOFException e) {
                Logger.log("TableColumnDefault3.getIntValue:Long", e, Logger.EXCEPTION);
            } catch (IOException e) {
                Logger.log("TableColumnDefault3.getIntValue:Long", e, Logger.EXCEPTION);
            }
        case BOOLEAN:
            pos = mCurrRow * 1;
            try {
                mTmpFileRaf.seek(pos);
                int i = BE.readInt8(mTmpFileRaf);
                if (i < 0)
                    return Integer.MIN_VALUE;
                return i;
            } catch (EOFException e) {
                Logger.log("TableColumnDefault3.getIntValue:Boolean", e, Logger.EXCEPTION);
            } catch (IOException e) {
                Logger.log("TableColumnDefault3.getIntValue:Boolean", e, Logger.EXCEPTION);
            }
        default:
            Logger.log(this, "Error: TableColumnDefault3.getIntValue - unknown data type", Logger.EXCEPTION);
            break;
        }
    }
        return 0;
  }
	
	
	// Long
	  public long getLongValue(int row) {
	    // Turns the stored value into a long. DOUBLE is cut toward zero, INTEGER and KEY are
	    // widened, DATE and LONG return the stored millisecond or number value as it is, and a
	    // negative BOOLEAN byte gives Long.MIN_VALUE.
	    final int page = row >>> SHIFT;
	    final int offset = row & PAGE_MASK;
	    long pos = 0;
		if (row < mInMemoryRows && mInMemoryRows > 0){
	        switch (dataType) {
	            case DOUBLE:
	            	double[] data = (double[])mPage[page];
	                return (long)data[offset];
	            case INTEGER:
	            case KEY:
	            	int[] idata = (int[])mPage[page];
	                return idata[offset];
	            case DATE:
	            case LONG:
	            	long[] ldata = (long[])mPage[page];
	                return ldata[offset];
	            case BOOLEAN:
	            	byte[] bdata = (byte[])mPage[page];
	                if (bdata[offset] >= 0)
	                    return bdata[offset];
	                return Long.MIN_VALUE;
	        	default:
	        		Logger.log(this, "Error: TableColumnDefault3.getLongValue - unknown data type", Logger.EXCEPTION);
	
	        }
	    }else {
	    
		//Read rows from temp file
    	if (row==mInMemoryRows){
            mCurrRow = 0;
            try{mTmpFileRaf.seek(0);}catch (IOException e) { Logger.log("TableColumnDefault3.getLongValue", e, Logger.EXCEPTION);}
        }
    	else if(row > mInMemoryRows){
            mCurrRow = row-mInMemoryRows;
        }
        switch (dataType) {
          case DOUBLE:
         	 pos = mCurrRow * 8;
  			try {
  				mTmpFileRaf.seek(pos);
  				return (long)readDouble(mTmpFileRaf);
  			} catch (EOFException e) {
  				Logger.log("TableColumnDefault3.getLongValue:Double", e, Logger.EXCEPTION);
  			}catch (IOException e) {
  				Logger.log("TableColumnDefault3.getLongValue:Double", e, Logger.EXCEPTION);
  			}
          case INTEGER:
          case KEY:
         	 pos = mCurrRow * 4;
 			try {
 				mTmpFileRaf.seek(pos);
 				return BE.readInt32(mTmpFileRaf);
 			} catch (EOFException e) {
 				Logger.log("TableColumnDefault3.getLongValue:Integer", e, Logger.EXCEPTION);
 			}catch (IOException e) {
 				Logger.log("TableColumnDefault3.getLongValue:Integer", e, Logger.EXCEPTION);
 			}
         case DATE:
         case LONG:
        	 pos = mCurrRow * 8;
  			try {
  				mTmpFileRaf.seek(pos);
  				return readLong(mTmpFileRaf);
  			} catch (EOFException e) {
  				Logger.log("TableColumnDefault3.getLongValue:Long", e, Logger.EXCEPTION);
  			}catch (IOException e) {
  				Logger.log("TableColumnDefault3.getLongValue:Long", e, Logger.EXCEPTION);
  			}
        	 
           case BOOLEAN:
          	 pos = mCurrRow * 1;
   			 try {
   				mTmpFileRaf.seek(pos);
   				int i = BE.readInt8(mTmpFileRaf);
      	        if (i < 0)
      	            return Long.MIN_VALUE;
      	        return i;
   			} catch (EOFException e) {
   				Logger.log("TableColumnDefault3.getLongValue:Boolean", e, Logger.EXCEPTION);
   			}catch (IOException e) {
   				Logger.log("TableColumnDefault3.getLongValue:Boolean", e, Logger.EXCEPTION);
   			}
          default:
         	  Logger.log(this, "Error: TableColumnDefault3.getLongValue - unknown data type", Logger.EXCEPTION);
         	  break;
        }
      }
        // The fallback Long.MIN_VALUE is the null sentinel that isEmptyOrNull tests for DATE and
        // LONG rows.
        return Long.MIN_VALUE;
	  }

	  // Date
	  public Date getDate(int row) {
	    // Only DATE and LONG columns give a Date. In memory, the stored long is wrapped in a Date
	    // as it is, including the Long.MIN_VALUE sentinel, which getString returns as null
	    // instead.
	    final int page = row >>> SHIFT;
	    final int offset = row & PAGE_MASK;
	    long pos=0;
		if (row < mInMemoryRows && mInMemoryRows > 0){ 
	        switch (dataType) {
	            case DATE:
	            case LONG:
	            	long[] dadata = (long[])mPage[page];
	                return new Date(dadata[offset]);
	        	default:
	        		Logger.log(this, "Error: TableColumnDefault3.getDate - unknown data type", Logger.EXCEPTION);
	        		return null;
	        }
    	}else {
    	//Read rows from temp file
    	if (row==mInMemoryRows){
	         mCurrRow = 0;
	         try{mTmpFileRaf.seek(0);}catch (IOException e) { Logger.log("TableColumnDefault3.getDate", e, Logger.EXCEPTION);}
	     }
    	else if(row > mInMemoryRows){
    		mCurrRow = row-mInMemoryRows;
    	 }
        switch (dataType) {
        case DATE:
        case LONG:        
       	 	pos = mCurrRow * 8;
			try {
				mTmpFileRaf.seek(pos);
				return new Date(readLong(mTmpFileRaf));
			} catch (EOFException e) {
				Logger.log("TableColumnDefault3.getDate:Long", e, Logger.EXCEPTION);
			}catch (IOException e) {
				Logger.log("TableColumnDefault3.getDate:Long", e, Logger.EXCEPTION);
			}
			break;        
        default:
        	break;
        }
    	}
		// This is reached after a failed file read or for any type other than DATE and LONG. Both
		// log and return null.
		Logger.log(this, "Error: TableColumnDefault3.getDate - unknown data type", Logger.EXCEPTION);
		return null;  
	  }	  

  /**
   * Boxes the value of the matching getter. BOOLEAN comes from getIntValue, so it is an Integer of
   * 0, 1 or Integer.MIN_VALUE for null, not a Boolean.
   */
  public Object getValue(int row) {
      switch (dataType) {
      case DOUBLE:
          return getDoubleValue(row);
      case INTEGER:
      case KEY:
          return getIntValue(row);
      case DATE:
          return getDate(row);
      case LONG:
          return getLongValue(row);
      case BOOLEAN:
          return getIntValue(row);
      default:
          return null;
      }
  }
  
  // Value hashcode
  public int hashCode(int row) {
      // DOUBLE, DATE and LONG fold the high and low 32 bits together with XOR, the same way
      // Double.hashCode and Long.hashCode do. A long of 0x100000002 gives 1 ^ 2 = 3. A null
      // BOOLEAN hashes to 0, the same as false.
      if (row < mInMemoryRows) {
      final int page = row >>> SHIFT;
      final int offset = row & PAGE_MASK;
          switch (dataType) {
            case DOUBLE:
            	double[] data = (double[])mPage[page];
                long dbits = Double.doubleToLongBits(data[offset]) ;
                return (int) (dbits ^ (dbits >>> 32)) ;
            case INTEGER:
            case KEY:
            	int[] idata = (int[])mPage[page];
                return idata[offset] ;
            case DATE:
            case LONG:
                long[] ldata = (long[])mPage[page];
                long lbits = ldata[offset]; 
                return (int) (lbits ^ (lbits >>> 32)) ;
            case BOOLEAN:
                byte[] bdata = (byte[])mPage[page];
                if (bdata[offset] >= 0)
                    return bdata[offset];
                return 0;
                default:
                	Logger.log(this, "Error: TableColumnDefault3.hashCode - unknown data type", Logger.EXCEPTION);
          }
      }else {
    	  // The file side hashes the getter results with the same folding, so a value hashes the
    	  // same whether it sits in a page or in the file.
    	  switch (dataType) {
          case DOUBLE:
        	  long dbits = Double.doubleToLongBits(getDoubleValue(row)) ;
              return (int) (dbits ^ (dbits >>> 32)) ;
          case INTEGER:
          case KEY:
        	  // File-side INTEGER and KEY hashes are the plain value, the same as in-memory ones.
        	  return getIntValue(row) ;
          case DATE:
          case LONG:
        	  long l = getLongValue(row);
              return (int) (l ^ (l >>> 32)) ;
          case BOOLEAN:
        	  int b = getIntValue(row);
              if (b >= 0)
                  return b;
              return 0;
          default:
        	  Logger.log(this, "Error: TableColumnDefault3.hashCode - unknown data type", Logger.EXCEPTION);
    	  }
      }
      return 0;
  }

  /**
   * The value is stored in a page when it is not being forced to the file and the row is below a
   * positive split point; the page is allocated first when needed. For the numeric types, a string
   * that fails to parse, including null, is stored as that type's null sentinel.
   */
  public void setString(int row, String pValue) {
      final int page = row >>> SHIFT;
      final int offset = row & PAGE_MASK;
      if(mCommitToFile==false && row<mInMemoryRows && mInMemoryRows > 0){
           if (mPages <= page)
               extend(row);
        switch (dataType) {
        case DOUBLE:           
        	double[] ddata = (double[])mPage[page];
            try {
            	ddata[offset] = Double.parseDouble(pValue);
            } catch(Exception ex) {
            	ddata[offset] = Double.MIN_VALUE;
            }
            mMemoryRowCount++;
            break;	
        case INTEGER:
        case KEY:        	
        	int[] idata = (int[])mPage[page];
        	try {
        		idata[offset] = Integer.parseInt(pValue);
        	} catch(Exception ex) {
        		idata[offset] = Integer.MIN_VALUE;
        	}
            mMemoryRowCount++;
            break;
        case DATE:
	            long[] dadata = (long[])mPage[page];
	            Date d = FormatUtil.xsdStringToDate(pValue);
	            dadata[offset] = d.getTime();
	            mMemoryRowCount++;
	            break;
      case LONG:
          long[] ldata = (long[])mPage[page];
          try {
              ldata[offset] = Long.parseLong(pValue);
          } catch(Exception ex) {
              ldata[offset] = Long.MIN_VALUE;
          }
          mMemoryRowCount++;
          break;
      case BOOLEAN:    	  
      	byte[] bdata = (byte[])mPage[page];
          // "1" and "true" store 1, and "0" and "false" store 0. Any other text stores
          // BOOLEAN_NULL.
          if (pValue.equals("1") || pValue.equals("true")) {
              bdata[offset] = 1;
          } else if (pValue.equals("0") || pValue.equals("false")) {
              bdata[offset] = 0;
          } else {
              bdata[offset] = IData.BOOLEAN_NULL;
          }
          mMemoryRowCount++;
          break;
      default:
          Logger.log(this, "Error: TableColumnDefault3.setString - unknown data type", Logger.EXCEPTION);
          break;
      }
    }else{
        switch (dataType) {
        case DOUBLE:
            // File side: the value is parsed the same way, then writeNull pads up to the row and
            // the record is appended. ByteBuffer writes in its default big-endian byte order,
            // which the readers expect.
            Double d = 0.0D;
            try{
                d = Double.parseDouble(pValue);}
            catch(Exception e){
                d=Double.MIN_VALUE;
            }
            try{
                // The file is append-only. writeNull() moves to the end of the file and pads any
                // skipped file rows, then the value is appended there.
                writeNull(NullData.DOUBLE, row);
                mTmpFileRaf.write(ByteBuffer.allocate(8).putDouble(d).array());
                mRowCount++;
            }catch(IOException e){
                Logger.log("TableColumnDefault3.setString:Double", e, Logger.EXCEPTION);            
            }
            break;
        case INTEGER:
        case KEY:
            Integer i = 0;
            try{
                i = Integer.parseInt(pValue);}
            catch(Exception e){
                i =Integer.MIN_VALUE;
            }
            try{
                writeNull(NullData.INTEGER, row);
                mTmpFileRaf.write(ByteBuffer.allocate(4).putInt(i).array());
                mRowCount++;
            }catch(IOException e){
                Logger.log("TableColumnDefault3.setString:Key", e, Logger.EXCEPTION);            
            }
            break;
        case DATE:
            Date date = FormatUtil.xsdStringToDate(pValue);
            try{
                writeNull(NullData.DATE, row);
                 mTmpFileRaf.write(ByteBuffer.allocate(8).putLong(date.getTime()).array());
                 mRowCount++;
            }catch(IOException e){
                Logger.log("TableColumnDefault3.setString:Date", e, Logger.EXCEPTION);            
            }
            break;
        case LONG:
            Long l = 0L;
            try{
                l = Long.parseLong(pValue);}
            catch(Exception e){
                l =Long.MIN_VALUE;
            }
            try{
                writeNull(NullData.LONG, row);
               mTmpFileRaf.write(ByteBuffer.allocate(8).putLong(l).array());
               mRowCount++;
            }catch(IOException e){
                 Logger.log("TableColumnDefault3.setString:Long", e, Logger.EXCEPTION);            
            }
            break;
        case BOOLEAN:
            try{
            writeNull(NullData.BOOLEAN, row);            
            if (pValue.equals("1") || pValue.equals("true")) {
                mTmpFileRaf.write(ByteBuffer.allocate(1).put((byte)1).array());
            } else if (pValue.equals("0") || pValue.equals("false")) {
                mTmpFileRaf.write(ByteBuffer.allocate(1).put((byte)0).array());
            } else {
                mTmpFileRaf.write(ByteBuffer.allocate(1).put(BOOLEAN_NULL).array());
            }
            mRowCount++;
            }catch(IOException e){
                Logger.log("TableColumnDefault3.setString:Boolean", e, Logger.EXCEPTION);            
            }
            break;
      default:
          Logger.log(this, "Error: TableColumnDefault3.setString - unknown data type", Logger.EXCEPTION);
          break;
      }
    }
  }

  /**
   * Only a DATE column stores the given date. Every other type stores its own null sentinel at the
   * row, so the row still counts as written.
   */
  public void setDate(int row, Date pValue) {
    final int page = row >>> SHIFT;
    final int offset = row & PAGE_MASK;    
    if (mPages <= page)
        extend(row);
      if(mCommitToFile==false && row<mInMemoryRows && mInMemoryRows > 0){
        switch (dataType) {
        case DOUBLE:
        	double[] ddata = (double[])mPage[page];
        	ddata[offset] = Double.MIN_VALUE;
            mMemoryRowCount++;            
        	break;
        case INTEGER:
        case KEY:
            int[] idata = (int[])mPage[page];
        	idata[offset] = Integer.MIN_VALUE;
            mMemoryRowCount++;
        	break;
          case DATE:
              long[] dadata = (long[])mPage[page];
              dadata[offset] = pValue.getTime();
              mMemoryRowCount++;
              break;
      case LONG:
          long[] ldata = (long[])mPage[page];
          ldata[offset] = Long.MIN_VALUE;
          mMemoryRowCount++;
          break;
      case BOOLEAN:
      	byte[] bdata = (byte[])mPage[page];
    	bdata[offset] = IData.BOOLEAN_NULL;
        mMemoryRowCount++;
      	break;
      default:
          Logger.log(this, "Error: TableColumnDefault3.setDate - unknown data type", Logger.EXCEPTION);
          break;
      }
     }else{
         switch (dataType) {
         case DOUBLE:
             try{
                 // File side: each type pads and appends a record of its own width. DATE pads with
                 // NullData.DATE and then appends the date's milliseconds.
                 writeNull(NullData.DOUBLE, row);
                mTmpFileRaf.write(ByteBuffer.allocate(8).putDouble(Double.MIN_VALUE).array());
                mRowCount++;
             }catch(IOException e){
                  Logger.log("TableColumnDefault3.setDate:Double", e, Logger.EXCEPTION);            
             }
             break;
         case INTEGER:     
         case KEY:         
             try{
                 writeNull(NullData.INTEGER, row);
                 mTmpFileRaf.write(ByteBuffer.allocate(4).putInt(Integer.MIN_VALUE).array());
                 mRowCount++;
             }catch(IOException e){
                  Logger.log("TableColumnDefault3.setDate:Key", e, Logger.EXCEPTION);            
             }
             break;
         case DATE:
             try{
                 writeNull(NullData.DATE, row);
                 mTmpFileRaf.write(ByteBuffer.allocate(8).putLong(pValue.getTime()).array());
                 mRowCount++;
             }catch(IOException e){
                  Logger.log("TableColumnDefault3.setDate:Date", e, Logger.EXCEPTION);            
             }
             break;
         case LONG:
             try{
                 writeNull(NullData.LONG, row);
                  mTmpFileRaf.write(ByteBuffer.allocate(8).putLong(Long.MIN_VALUE).array());
                  mRowCount++;
             }catch(IOException e){
                  Logger.log("TableColumnDefault3.setDate:Long", e, Logger.EXCEPTION);            
             }
             break;
         case BOOLEAN:
             try{
                 writeNull(NullData.BOOLEAN, row);
                 mTmpFileRaf.write(ByteBuffer.allocate(1).put(BOOLEAN_NULL).array());
                 mRowCount++;
             }catch(IOException e){
                  Logger.log("TableColumnDefault3.setDate:Boolean", e, Logger.EXCEPTION);            
             }
             break;
      default:
          Logger.log(this, "Error: TableColumnDefault3.setDate - unknown data type", Logger.EXCEPTION);
          break;
     }
   }
  }

  /**
   * Conversions: INTEGER and KEY cast to int, which cuts 2.7 to 2 and clamps 1e10 to
   * 2,147,483,647. LONG is cut toward zero, and DATE stores its null sentinel. BOOLEAN stores 1 or
   * 0 only for exactly 1.0 or 0.0, so 0.5 becomes null.
   */
  public void setDoubleValue(int row, double value) {
    final int page = row >>> SHIFT;
    final int offset = row & PAGE_MASK;    
    if(mCommitToFile==false && row<mInMemoryRows && mInMemoryRows > 0){
        if (mPages <= page)
            extend(row);
        switch (dataType) {
        case DOUBLE:
        	double[] ddata = (double[])mPage[page];        	
        	ddata[offset] = value;
            mMemoryRowCount++;
        	break;
        case INTEGER:
        case KEY:
        	int[] idata = (int[])mPage[page];
        	idata[offset] = (int)value;
            mMemoryRowCount++;
        	break;
      case DATE:
            long[] dadata = (long[])mPage[page];
            dadata[offset] = Long.MIN_VALUE;
            mMemoryRowCount++;
            break;
      case LONG:
          long[] ldata = (long[])mPage[page];
          ldata[offset] = (long)value;
          mMemoryRowCount++;
          break;
      case BOOLEAN:
      	byte[] bdata = (byte[])mPage[page];
      	if (value == 1.0)
      	    bdata[offset] = 1;
      	else if (value == 0.0)
      	    bdata[offset] = 0;
      	else
      	    bdata[offset] = IData.BOOLEAN_NULL;
        mMemoryRowCount++;        
      	break;
      default:
          Logger.log(this, "Error: TableColumnDefault3.setDoubleValue - unknown data type", Logger.EXCEPTION);
          break;
      }
     }
     else{
        switch (dataType) {
        case DOUBLE:
        try{
            writeNull(NullData.DOUBLE, row);
            mTmpFileRaf.write(ByteBuffer.allocate(8).putDouble(value).array());
            mRowCount++;
        }catch(IOException e){
            Logger.log("TableColumnDefault3.setDoubleValue:Double", e, Logger.EXCEPTION);            
        }
            break;
        case INTEGER:
        case KEY:
        try{
            writeNull(NullData.INTEGER, row);
           mTmpFileRaf.write(ByteBuffer.allocate(4).putInt((int)value).array());
           mRowCount++;
        }catch(IOException e){
             Logger.log("TableColumnDefault3.setDoubleValue:Key", e, Logger.EXCEPTION);            
        }
            break;
        case DATE:
        try{
            // A DATE column pads with the LONG null record here. Both are 8 bytes wide, so the
            // file offsets of later rows stay the same.
            writeNull(NullData.LONG, row);
            mTmpFileRaf.write(ByteBuffer.allocate(8).putLong(Long.MIN_VALUE).array());
            mRowCount++;
        }catch(IOException e){
             Logger.log("TableColumnDefault3.setDoubleValue:Date", e, Logger.EXCEPTION);            
        }
            break;
        case LONG:
        try{
            writeNull(NullData.LONG, row);
           mTmpFileRaf.write(ByteBuffer.allocate(8).putLong((long)value).array());
           mRowCount++;
        }catch(IOException e){
             Logger.log("TableColumnDefault3.setDoubleValue:Long", e, Logger.EXCEPTION);            
        }
            break;
        case BOOLEAN:        
        try{
           writeNull(NullData.BOOLEAN, row);
           if (value == 1.0)
            mTmpFileRaf.write(ByteBuffer.allocate(1).put((byte)1).array());
        	else if (value == 0.0)
            mTmpFileRaf.write(ByteBuffer.allocate(1).put((byte)0).array());
        	else
            mTmpFileRaf.write(ByteBuffer.allocate(1).put(BOOLEAN_NULL).array());
           mRowCount++;
        }catch(IOException e){
             Logger.log("TableColumnDefault3.setDoubleValue:Boolean", e, Logger.EXCEPTION);            
        }
            break;
      default:
          Logger.log(this, "Error: TableColumnDefault3.setDoubleValue - unknown data type", Logger.EXCEPTION);
          break;
     }
   }
  }
  
  /**
   * Conversions: DOUBLE and LONG hold the int exactly, and DATE stores its null sentinel. BOOLEAN
   * stores 1 or 0 only for those two values, so 2 becomes null.
   */
  public void setIntValue(int row, int value) {
    final int page = row >>> SHIFT;
    final int offset = row & PAGE_MASK;     
      if (mPages <= page)
          extend(row);
      if(mCommitToFile==false && row<mInMemoryRows && mInMemoryRows > 0){
            switch (dataType) {
              case DOUBLE:
            	double[] ddata = (double[])mPage[page];
              	ddata[offset] = value;
                  mMemoryRowCount++;                  
              	break;
              case INTEGER:
              case KEY:
                  int[] idata = (int[])mPage[page];
                  idata[offset] = value;
                  mMemoryRowCount++;
                  break;
                case DATE:
                    long[] dadata = (long[])mPage[page];
                    dadata[offset] = Long.MIN_VALUE;
                    mMemoryRowCount++;
                    break;
            case LONG:
                long[] ldata = (long[])mPage[page];
                ldata[offset] = value;
                mMemoryRowCount++;
                break;
            case BOOLEAN:
            	byte[] bdata = (byte[])mPage[page];
            	if (value == 1)
            	    bdata[offset] = 1;
            	else if (value == 0)
            	    bdata[offset] = 0;
            	else
            	    bdata[offset] = IData.BOOLEAN_NULL;
              mMemoryRowCount++;                                
              break;
            default:
            	Logger.log(this, "Error: TableColumnDefault3.setIntVale - unknown data type", Logger.EXCEPTION);
              }
      }
      else{
                switch (dataType) {
                case DOUBLE:
                try{
                    writeNull(NullData.DOUBLE, row);
                    mTmpFileRaf.write(ByteBuffer.allocate(8).putDouble((double)value).array());
                    mRowCount++;
                }catch(IOException e){
                    Logger.log("TableColumnDefault3.setIntValue:Double", e, Logger.EXCEPTION);            
                }
                    break;
                case INTEGER:
                case KEY:
                try{
                    writeNull(NullData.INTEGER, row);
                    mTmpFileRaf.write(ByteBuffer.allocate(4).putInt(value).array());
                    mRowCount++;
                }catch(IOException e){
                     Logger.log("TableColumnDefault3.setIntValue:Key", e, Logger.EXCEPTION);            
                }
                    break;
                case DATE:
                try{
                    writeNull(NullData.LONG, row);
                   mTmpFileRaf.write(ByteBuffer.allocate(8).putLong(Long.MIN_VALUE).array());
                   mRowCount++;
                }catch(IOException e){
                     Logger.log("TableColumnDefault3.setIntValue:Date", e, Logger.EXCEPTION);            
                }
                    break;
                case LONG:
                try{
                    writeNull(NullData.LONG, row);
                    mTmpFileRaf.write(ByteBuffer.allocate(8).putLong((long)value).array());
                    mRowCount++;
                }catch(IOException e){
                     Logger.log("TableColumnDefault3.setIntValue:Long", e, Logger.EXCEPTION);            
                }
                    break;
                case BOOLEAN:        
                try{
                   writeNull(NullData.BOOLEAN, row);
                   if (value == 1)
                   mTmpFileRaf.write(ByteBuffer.allocate(1).put((byte)1).array());
                   else if (value == 0)
                   mTmpFileRaf.write(ByteBuffer.allocate(1).put((byte)0).array());
                   else
                   mTmpFileRaf.write(ByteBuffer.allocate(1).put(BOOLEAN_NULL).array());
                   mRowCount++;
                }catch(IOException e){
                     Logger.log("TableColumnDefault3.setIntValue:Boolean", e, Logger.EXCEPTION);            
                }
                    break;
              default:
              	Logger.log(this, "Error: TableColumnDefault3.setIntVale - unknown data type", Logger.EXCEPTION);
               }
        }
  }
  
  /**
   * Conversions: DOUBLE may round large values, so 2^53 + 1 becomes 2^53. For INTEGER only values
   * strictly between Integer.MIN_VALUE and Integer.MAX_VALUE are kept, so both Integer.MAX_VALUE
   * and 3,000,000,000 are stored as Integer.MIN_VALUE. KEY has no case here and reaches the
   * logging default.
   */
  public void setLongValue(int row, long value) {
    final int page = row >>> SHIFT;
    final int offset = row & PAGE_MASK;
    if(mCommitToFile==false && row<mInMemoryRows && mInMemoryRows > 0){ 
    if (mPages <= page)
        extend(row);
        switch (dataType) {
        case DOUBLE:
        	double[] ddata = (double[])mPage[page];
            ddata[offset] = value;
            mMemoryRowCount++;                        
        	break;
        case INTEGER:
        	int[] idata = (int[])mPage[page];
        	if(value<Integer.MAX_VALUE && value>Integer.MIN_VALUE)
        	idata[offset] = (int)value;
        	else
        	idata[offset] = Integer.MIN_VALUE;
            mMemoryRowCount++;                        
        	break;
        case DATE:
        case LONG:
            long[] ldata = (long[])mPage[page];
            ldata[offset] = value;
            mMemoryRowCount++;              
            break;
        case BOOLEAN:
        	byte[] bdata = (byte[])mPage[page];
        	if (value == 1)
        	    bdata[offset] = 1;
        	else if (value == 0)
        	    bdata[offset] = 0;
        	else
        	    bdata[offset] = IData.BOOLEAN_NULL;
            mMemoryRowCount++;                                     
            break;
        default:
            Logger.log(this, "Error: TableColumnDefault3.setLongValue - unknown data type", Logger.EXCEPTION);
            break;
        }
      }
    else{
        switch (dataType) {
        case DOUBLE:
        try{
            writeNull(NullData.DOUBLE, row);
            mTmpFileRaf.write(ByteBuffer.allocate(8).putDouble((double)value).array());
            mRowCount++;
        }catch(IOException e){
             Logger.log("TableColumnDefault3.setLongValue:Double", e, Logger.EXCEPTION);            
        }   
            break;
        case INTEGER:

        try{
            writeNull(NullData.INTEGER, row);
            if(value<Integer.MAX_VALUE && value>Integer.MIN_VALUE)
            mTmpFileRaf.write(ByteBuffer.allocate(4).putInt((int)value).array());
            else
            mTmpFileRaf.write(ByteBuffer.allocate(4).putInt(Integer.MIN_VALUE).array());
            
            mRowCount++;
        }catch(IOException e){
            Logger.log("TableColumnDefault3.setLongValue:Integer", e, Logger.EXCEPTION);            
        }   
            break;
        case DATE:
        case LONG:
        try{
            writeNull(NullData.LONG, row);
            mTmpFileRaf.write(ByteBuffer.allocate(8).putLong(value).array());
            mRowCount++;
        }catch(IOException e){
             Logger.log("TableColumnDefault3.setLongValue:Long", e, Logger.EXCEPTION);            
        }
            break;
        case BOOLEAN:        
        try{
           writeNull(NullData.BOOLEAN, row);
           if (value == 1)
           mTmpFileRaf.write(ByteBuffer.allocate(1).put((byte)1).array());
           else if (value == 0)
           mTmpFileRaf.write(ByteBuffer.allocate(1).put((byte)0).array());
           else
           mTmpFileRaf.write(ByteBuffer.allocate(1).put(BOOLEAN_NULL).array());
           mRowCount++;
        }catch(IOException e){
             Logger.log("TableColumnDefault3.setLongValue:Boolean", e, Logger.EXCEPTION);            
        }
            break;
        default:
            Logger.log(this, "Error: TableColumnDefault3.setLongValue - unknown data type", Logger.EXCEPTION);
            break;
        }
      }    
  }

  /**
   * In memory, the key is written only into a slot that still holds -1, but the counter goes up
   * either way. The file side does not read the stored value. It skips a call only when the row
   * equals prevRow, so with a split point of 100, calls for rows 105, 105 and 106 append two
   * records. A non-KEY column writes nothing to the file.
   */
  public void setKeyIfNull(int row, int value) {
      if(mCommitToFile==false && row<mInMemoryRows && mInMemoryRows > 0) {
          final int page = row >>> SHIFT;
          final int offset = row & PAGE_MASK;
          if (mPages <= page)
          extend(row);
            if (dataType == IData.TYPE.KEY) {
                int[] idata = (int[])mPage[page];
                if (idata[offset] == -1)
                idata[offset] = value;
                mMemoryRowCount++;                                             
            }
            else{
            Logger.log(this, "Error: TableColumnDefault3.setKeyIfNull - unknown data type", Logger.EXCEPTION);
            }
      }else{
      if(dataType == IData.TYPE.KEY){
      if((prevRow!=row)||(prevRow==0 && row==0)){
      try{
          writeNull(NullData.INTEGER, row);
          mTmpFileRaf.write(ByteBuffer.allocate(4).putInt(value).array());
          mTmpFileRaf.flush();
          mRowCount++;
          prevRow=row;
      }catch(IOException e){
          Logger.log("TableColumnDefault3.setKeyIfNull", e, Logger.EXCEPTION);            
      }
      }
      }
    }
  }

  /**
   * The choice of setter follows this column's type, and the source converts through the matching
   * getter. A KEY copy goes through setKeyIfNull, so an in-memory key that is already set is kept.
   */
  public void copyValue(int row, TableColumn source, int sourceRow) {
      switch (dataType) {
      case DOUBLE:
          setDoubleValue(row, source.getDoubleValue(sourceRow));
          return;
      case INTEGER:
          setIntValue(row, source.getIntValue(sourceRow));
          return;
      case DATE:
          setDate(row, source.getDate(sourceRow));
          return;
      case LONG:
          setLongValue(row, source.getLongValue(sourceRow));
          return;
      case BOOLEAN:
          setIntValue(row, source.getIntValue(sourceRow));
          return;
      case KEY:
          setKeyIfNull(row, source.getIntValue(sourceRow));
          return;
      default:
          Logger.log(this, "Error: TableColumnDefault3.copyValue - unknown data type", Logger.EXCEPTION);
          return;
      }
  }

  /**
   * Gives -1, 0 or 1. The direct page comparison is used only when both rows are below the split
   * point. If either row is in the file, both are read through the getters. KEY has no case on
   * either path, so it logs and gives 0.
   */
  public int compare(int row1, int row2) {
  	int result = 0;
  	if (row1 < mInMemoryRows && row2 < mInMemoryRows) {
	    final int page1 = row1 >>> SHIFT;
	    final int page2 = row2 >>> SHIFT;
	    final int offset1 = row1 & PAGE_MASK;
	    final int offset2 = row2 & PAGE_MASK;
	    switch (dataType) {
      	case DOUBLE:
      		double[] ddata1 = (double[])mPage[page1];
      		double[] ddata2 = (double[])mPage[page2];
          double dv1 = ddata1[offset1];
          double dv2 = ddata2[offset2];
          if (dv1 > dv2)
              result = 1;
          else if (dv1 < dv2)
              result = -1;
      		break;
      	case INTEGER:
      		int[] idata1 = (int[])mPage[page1];
      		int[] idata2 = (int[])mPage[page2];
          int iv1 = idata1[offset1];
          int iv2 = idata2[offset2];
          if (iv1 > iv2)
              result = 1;
          else if (iv1 < iv2)
              result = -1;
      		break;
      	case DATE:
      	case LONG:
      		long[] ldata1 = (long[])mPage[page1];
      		long[] ldata2 = (long[])mPage[page2];
          long lv1 = ldata1[offset1];
          long lv2 = ldata2[offset2];
          if (lv1 > lv2)
              result = 1;
          else if (lv1 < lv2)
              result = -1;
      		break;
      	case BOOLEAN:
      		byte[] bdata1 = (byte[])mPage[page1];
      		byte[] bdata2 = (byte[])mPage[page2];
          byte bv1 = bdata1[offset1];
          byte bv2 = bdata2[offset2];
          if (bv1 > bv2)
              result = 1;
          else if (bv1 < bv2)
              result = -1;
      		break;
      	default:
      		Logger.log(this, "Error: TableColumnDefault3.compare - unknown data type", Logger.EXCEPTION);
	    }
     }else{
        switch (dataType) {
        case DOUBLE:
          result = Double.compare(getDoubleValue(row1), getDoubleValue(row2));
          break;
        case INTEGER:
        	result = Integer.compare(getIntValue(row1), getIntValue(row2));
      	break;
      	case DATE:
      	case LONG:
      		  result = Long.compare(getLongValue(row1), getLongValue(row2));
      		  break;
      	case BOOLEAN:
            int bv1 = getIntValue(row1);
            int bv2 = getIntValue(row2);
            if (bv1 > bv2)
                result = 1;
            else if (bv1 < bv2)
                result = -1;
      		break;
        default:
        	Logger.log(this, "Error: TableColumnDefault3.compare - unknown data type", Logger.EXCEPTION);
        }
       }

      return result;
  }

  /**
   * Two rows holding the same null sentinel are equal. Like compare, the page path is taken only
   * when both rows are in memory, and KEY logs and gives false.
   */
  public boolean equals(int row1, int row2) {
      if (row1 < mInMemoryRows && row2 < mInMemoryRows) {
          final int page1 = row1 >>> SHIFT;
          final int page2 = row2 >>> SHIFT;
          final int offset1 = row1 & PAGE_MASK;
          final int offset2 = row2 & PAGE_MASK;
          switch (dataType) {
          case DOUBLE:
              double[] ddata1 = (double[])mPage[page1];
              double[] ddata2 = (double[])mPage[page2];
              double dv1 = ddata1[offset1];
              double dv2 = ddata2[offset2];
              return (dv1 == dv2) ;
          case INTEGER:
              int[] idata1 = (int[])mPage[page1];
              int[] idata2 = (int[])mPage[page2];
              int iv1 = idata1[offset1];
              int iv2 = idata2[offset2];
              return  (iv1 == iv2) ;
          case DATE:
          case LONG:
              long[] ldata1 = (long[])mPage[page1];
              long[] ldata2 = (long[])mPage[page2];
              long lv1 = ldata1[offset1];
              long lv2 = ldata2[offset2];
              return (lv1 == lv2);
          case BOOLEAN:
              byte[] bdata1 = (byte[])mPage[page1];
              byte[] bdata2 = (byte[])mPage[page2];
              byte bv1 = bdata1[offset1];
              byte bv2 = bdata2[offset2];
              return (bv1 == bv2);
          default:
        	  Logger.log(this, "Error: TableColumnDefault3.compare - unknown data type", Logger.EXCEPTION);
        	  return false;
          }
          }else{
            switch (dataType) {
            case DOUBLE:
                return ( getDoubleValue(row1)  == getDoubleValue(row2));
            case INTEGER:
                return ( getIntValue(row1) == getIntValue(row2));
            case DATE:
            case LONG:
                return  (getLongValue(row1) == getLongValue(row2));
            case BOOLEAN:
                return (getIntValue(row1) == getIntValue(row2));
          default:
              Logger.log(this, "Error: TableColumnDefault3.compare - unknown data type", Logger.EXCEPTION);
              return false;
          }
         }
  }
  
  /**
   * The function argument is ignored; this always sums getDoubleValue over [from, to). Rows
   * holding a null sentinel such as Double.MIN_VALUE or Integer.MIN_VALUE are left out.
   */
  public double getTotal(int from, int to, IData.FUNC_TYPE function) {
      double result = 0.0; 
      for (int i = from; i < to; i++) {
    	  // A file row is read twice, once by the null test and once for the value. Example: rows
    	  // 2 to 4 holding 1.5, the DOUBLE sentinel and 2.0 give 3.5 for from 2 and to 5.
    	  if (!isEmptyOrNull(i))
    	    result += getDoubleValue(i);
      }
      return result; 
  }
  
  /**
   * Stream serialization is not done for this column: both write and read leave the stream
   * untouched.
   */
  public void write(DataOutputStream out, int rowNo) throws IOException {
  }

  public void read(DataInputStream in, int rowNo) throws IOException {
  }
  
  /**
   * An estimate: 8 bytes per page-map slot plus 256, plus rows times the record width, with no
   * rounding to whole pages. With capacity 256 and 1000 INTEGER rows it gives 2048 + 256 + 4000 =
   * 6304.
   */
  public long getMemory(int rows) {
	  long mem = (mPageCapacity * 8) + 256;
	  switch (dataType) 
	  {
    case DOUBLE:
      return mem + rows * 8;
    case INTEGER:
    case KEY:
      return mem + rows * 4;
    case DATE:
    case LONG:
      return mem + rows * 8;
    case BOOLEAN:
      return mem + rows;
	    default:
	    	Logger.log(this, "Error: TableColumnDefault3.copyValue - unknown data type", Logger.EXCEPTION);
			return mem + rows * 8;
	  }
  }
  
  /**
   * Prints only the column name to standard output.
   */
  public void printDiagnostics() {
	System.out.println(this.name);  
  }
  
  /**
   * The handle is closed and cleared, then the file is deleted. If close throws, the field keeps
   * the handle, but deletion is still tried. mTmpFile is not cleared, so a second call only tries
   * the delete again.
   */
  public void cleanUp() {
      try {
          if(mTmpFileRaf!=null)
                mTmpFileRaf.close();
            mTmpFileRaf=null;
        }catch (IOException e) {
            Logger.log(e, Logger.EXCEPTION);
        }
      if(mTmpFile != null)
        mTmpFile.delete();
  }
  
  /**
   * Moves to the end of the file, where every setter appends, even after a getter has seeked to
   * an earlier row, then appends null records so the next append lands at file index
   * row - mInMemoryRows. For example,
   * with mInMemoryRows 100, mRowCount 2 and row 105, three null records are written (indexes 2, 3
   * and 4), and the value then goes to index 5. Padding is skipped during commitData, since that
   * loop writes each row itself.
   */
  private void writeNull(NullData value, int row)throws IOException {
     mTmpFileRaf.seek(mTmpFileRaf.length());
     // The padding record comes from the caller and must have the column's record width. Otherwise
     // the file index times width used by the readers would point into the wrong record for every
     // later row.
     if(mCommitToFile==false && ((row - mInMemoryRows > 0 && mTmpFile.length() ==0) || row - mInMemoryRows > mRowCount)) {
         while(mRowCount < row - mInMemoryRows){
             mTmpFileRaf.write(value.getNullValue());
             mRowCount++;
         }    
     }
}
  
  /**
   * readFully takes exactly 8 bytes or throws EOFException at the end of the file. Reading a file
   * row that was never written therefore fails, and the getters log the failure.
   */
  private long readLong( RandomAccessFile raf ) throws IOException {
      byte[] b = new byte[8];
      raf.readFully(b);
      return BE.readInt64(b, 0);
  }
  
  /**
   * The eight bytes read by readLong are turned back into the double whose bits they hold. This
   * reverses ByteBuffer.putDouble in the setters.
   */
  private double readDouble( RandomAccessFile raf ) throws IOException {
      return Double.longBitsToDouble(readLong(raf));
  }
  
    /**
     * Holds one null record per file record type, in the same widths the setters append: 4 bytes
     * for INTEGER, 8 for LONG, DATE and DOUBLE, 1 for BOOLEAN. writeNull appends these to fill
     * rows that were skipped.
     */
    enum NullData {
        INTEGER(ByteBuffer.allocate(4).putInt(Integer.MIN_VALUE).array()),
        LONG(ByteBuffer.allocate(8).putLong(Long.MIN_VALUE).array()),
        DATE(ByteBuffer.allocate(8).putLong(IData.DATE_NULL.getTime()).array()),
        DOUBLE(ByteBuffer.allocate(8).putDouble(Double.MIN_VALUE).array()),
        BOOLEAN(ByteBuffer.allocate(1).put(IData.BOOLEAN_NULL).array());
        
        /**
         * Each constant keeps one array, and getNullValue returns that same array without copying
         * it. Callers must not change it, since it is used for every pad of that type.
         */
        private byte[] nullValue = null;
        
        NullData(byte[] bytes) {
            this.nullValue = bytes;
        }
        
        public byte[] getNullValue() {
            return this.nullValue;
        }
    }
}

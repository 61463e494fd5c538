/*
 * Stores one string column of a table in two tiers. Rows below mInMemoryRows are kept as indexes
 * into a StringPool, held in 4096-entry pages of short or int. Later rows are appended to a temp
 * data file as length-prefixed UTF-8 entries, each found through an 8-byte offset in a companion
 * index file. setString picks the tier by row number and the mCommitToFile flag, and every typed
 * setter and getter goes through the string text, parsing numbers and dates on read. Comparison
 * and search methods scan the pool's zero-terminated characters for memory rows and use decoded
 * Strings for file rows, while commitData pads missing rows and cleanUp closes and deletes the
 * temp files that derive() shares.
 */
package oracle.xdo.template.online.dms.dataset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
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
 * String TableColumn that keeps the first rows as indexes into a pool
 * and writes the remaining rows to a temp file with a separate index file.
 */

public final class TableColumnString3 extends TableColumn {
  // page size, page mask and logarithm base 2 of page size
  private int PAGE_SIZE = 4*1024;
  /**
   * SHIFT must stay the base-2 logarithm of PAGE_SIZE, so that row >>> SHIFT gives the page and
   * row & PAGE_MASK gives the offset; row 5000 maps to page 1, offset 904.
   */
  private int PAGE_MASK = PAGE_SIZE-1;
  private int SHIFT     = 12;
  // contains the data
  private Object[] mPage      = null;
  /**
   * Number of pages allocated so far in mPage; pages are filled in order, so pages 0 to mPages-1
   * always exist.
   */
  private int mPages	  = 0;

  /**
   * Length of the mPage directory, which is at least mPages; extend grows it.
   */
  private int mPageCapacity = 0;
  /**
   * Data file: each file row is a four-byte big-endian length followed by that many UTF-8 bytes,
   * and setString only ever appends to it.
   */
  private File mTmpFile=null;
  /**
   * Index file: one eight-byte big-endian offset into the data file per file row, so the offset of
   * file row n sits at byte n*8.
   */
  private File mTmpFileIndex=null;
  /**
   * Number of entries written to the file, padding entries included; getRowPointer reads file row
   * n for table row mInMemoryRows+n.
   */
  private int mRowCount=0;
  /**
   * When true, setString writes to the file even for a row below mInMemoryRows and skips padding;
   * commitData sets it for each row and clears it afterwards.
   */
  private boolean mCommitToFile=false;
  /**
   * Four zero bytes, written as the length prefix for a null value or a padding entry, so such
   * rows read back from the file as an empty string.
   */
  private byte[] mByteLen = ByteBuffer.allocate(4).putInt(0).array();
  /**
   * Holds the text of every memory row; derive() hands the same pool to the derived column, so
   * pool indexes are valid in both columns.
   */
  StringPool pool = new StringPool();
  private BufferedRandomAccessFile mTmpFileRaf =null;
  private BufferedRandomAccessFile mTmpFileRafIndex =null;
  protected Properties mProperties;
  /**
   * File row most recently located by getRowPointer; getString resets it to zero whenever it reads
   * a memory row.
   */
  private int mCurrRow=0;
  /**
   * Rows with a lower number live in the pool pages; a value of zero or less sends every row to
   * the file.
   */
  private int mInMemoryRows=0;
  /**
   * Counts every memory store made through setString, overwrites included; commitData adds it to
   * mRowCount to find the first row still to be padded.
   */
  private int mMemoryRowCount=0;



  /**
   * Constructor.
   * @param rowCount number of rows kept in memory
   */
  public TableColumnString3(int rowCount) {
    // Starts with room for 256 page slots but no pages; setString allocates pages through extend
    // as rows arrive. The temp files are created at once, even if no row ever reaches the file.
    mPageCapacity = 256;
    mPage = new Object[mPageCapacity];
    mPages = 0;
    mInMemoryRows = rowCount;
    createStorageFile();
  }

  @Override
	  public TableColumn derive() {
	  // The derived column shares the pool and both temp files and their open handles with this
	  // one. Its own temp files, created by the constructor, are released before these replace them.
	  TableColumnString3 t = new TableColumnString3(mInMemoryRows);
	  t.cleanUp();
	  t.columnType = Column.COLUMN_TYPE.FIELD;
	  t.table = table;
	  t.name = name;
	  t.dataType = dataType;
	  t.mBits = mBits;
	  t.pool = pool;
	  t.mTmpFile=mTmpFile;
	  t.mTmpFileIndex=mTmpFileIndex;
	  t.mTmpFileRafIndex=mTmpFileRafIndex;
	  t.mTmpFileRaf=mTmpFileRaf;
	  // The page directory and the row counters are not copied, so the derived column starts with
	  // no memory rows and a zero file row count.
	  t.mInMemoryRows=mInMemoryRows;
	  return t;
  }


  /**
   * Create the temp file for storing table rows when xpt Scalable
   * enabled
   */
  private void createStorageFile()
  {
    try
    {
      // The directory comes from the thread context key tempDirectory. An IOException is logged
      // and not rethrown, so construction still completes, with the file fields as far as they
      // were set before the failure.
      mTmpFile=TmpFile.createTmpFile("TmpTable", "col", 
                                      (String)ThreadContext.contextGet("tempDirectory"));  
      mTmpFileIndex=TmpFile.createTmpFile("TmpTableIndex", "col", 
          (String)ThreadContext.contextGet("tempDirectory")); 
      mTmpFileRaf = new BufferedRandomAccessFile(mTmpFile,"rw",2048);
      mTmpFileRafIndex = new BufferedRandomAccessFile(mTmpFileIndex,"rw",2048);
      Logger.log("Created temp file to store table rows for xpt scalable : " + mTmpFile.getAbsolutePath() +" & index file : "+mTmpFileIndex.getAbsolutePath() ,Logger.STATEMENT);
    }catch(IOException e)
    {
      Logger.log("Failed to create temp file for xpt scalable mode. " ,e,Logger.EXCEPTION);
    }
  }

  /**
   * Brings the column to rowNo rows before the pool is committed. When this column's table has
   * fewer rows than its parent, it first adds child rows, one for each parent row lacking one,
   * filled with per-type null markers. It then pads this column with null values up to row rowNo -
   * 1.
   */
  @Override
	  public void commitData(int rowNo) {
      int parentRowCount =     0;
      int childRowCount =     0;
      if(table!= null && table.getParent()!=null)
      {
        parentRowCount = table.getParent().getRowCount();
        childRowCount = table.getRowCount();
        // This branch runs for a data column other than the ".." link; the next branch runs for a
        // KEY column of a table whose name starts with LIST.
        if(dataType!= IData.TYPE.KEY && !name.equals("..") && childRowCount < parentRowCount)
        {
         int mRow = 0;
          for (; childRowCount < parentRowCount; ++childRowCount)
          {
            Table mTable = table.getParent();
            Table childTable = table;
            // The child's current row count doubles as the number of the parent row to link: with
            // 3 child rows and 5 parent rows, parent rows 3 and 4 receive new child rows 3 and 4.
            mRow=childTable.getRowCount();
            int mColumn = mTable.getColumn(table.getName());
            int parentRow=mRow;
            // Through setKeyIfNull, records in the parent's column named after the child table the
            // number of the child row about to be added.
            mTable.setKeyIfNull(mRow, mColumn, childTable.getRowCount());
            mTable=childTable;
            mRow=mTable.addRow();
            // Column 0 of the new child row stores the parent row number, linking it back.
            mTable.setIntValue(mRow, 0, parentRow);
                for (int i = 0; i <mTable.getColumnCount() ; ++i) 
                {
                  if(!mTable.getColumnName(i).equals("..") && !mTable.getType(i).equals(IData.TYPE.KEY))
                  {
                    // Each data column gets its type's null marker (MIN_VALUE for numbers,
                    // DATE_NULL, null or BOOLEAN_NULL) instead of being left unset; KEY and ".."
                    // columns are skipped.
                    if(mTable.getType(i)== IData.TYPE.DOUBLE)mTable.setDoubleValue(mRow, i, Double.MIN_VALUE); 
                    else if(mTable.getType(i)== IData.TYPE.INTEGER) mTable.setIntValue(mRow, i, Integer.MIN_VALUE); 
                    else if(mTable.getType(i)== IData.TYPE.DATE) mTable.setDate(mRow, i, DATE_NULL); 
                    else if(mTable.getType(i)== IData.TYPE.LONG) mTable.setLongValue(mRow, i, Long.MIN_VALUE); 
                    else if(mTable.getType(i)== IData.TYPE.STRING) mTable.setString(mRow, i, null); 
                    else if(mTable.getType(i)== IData.TYPE.BOOLEAN) mTable.setIntValue(mRow, i, BOOLEAN_NULL.byteValue()); 
                  }
                 
                }  
          }
        }else if(dataType== IData.TYPE.KEY && !name.equals("..") && table.getName().startsWith("LIST") &&
            childRowCount < parentRowCount)
        {
         // Same linking for a KEY column of a LIST table, except that for each column of the child
         // table that has a child table of its own, a row is also added to that nested table.
         int mRow = 0;
          for (; childRowCount < parentRowCount; ++childRowCount)
          {
            Table mTable = table.getParent();
            Table childTable = table;
            mRow=childTable.getRowCount();
            int mColumn = mTable.getColumn(table.getName());
            int parentRow=mRow;
            mTable.setKeyIfNull(mRow, mColumn, childTable.getRowCount());
            mTable=childTable;
            mRow=mTable.addRow();
            mTable.setIntValue(mRow, 0, parentRow);
            for (int i = 0; i <childTable.getColumnCount() ; ++i) 
            {
               Table t = childTable.getChildTable(i);
               if(t!= null && t.getType(i)!= IData.TYPE.KEY && !t.getName().equals(".."))
               {
                 mTable.setKeyIfNull (childTable.getRowCount(), i, childTable.getRowCount());
                 parentRow = childTable.getRowCount();
                 mRow = t.addRow();
                 // The nested row stores its own row number in column 0.
                 t.setIntValue(mRow, 0, mRow );
                 // The context table's data columns are filled with null markers at the new row
                 // only when this column's childTable field is that nested table's context table.
                 if(this.childTable.equals(t.getContextTable()))
                 {
                 Table tempTable = t.getContextTable();
                 for (int x = 0; x <tempTable.getColumnCount() ; ++x) 
                   {
                     if(!tempTable.getColumnName(x).equals("..") && !tempTable.getType(x).equals(IData.TYPE.KEY))
                     {
                       TableColumn dataTable = tempTable.getInternalTableColumn(x);
                       if(dataTable.dataType== IData.TYPE.DOUBLE)dataTable.setDoubleValue(mRow, Double.MIN_VALUE); 
                       else if(dataTable.dataType== IData.TYPE.INTEGER) dataTable.setIntValue(mRow, Integer.MIN_VALUE); 
                       else if(dataTable.dataType== IData.TYPE.DATE) dataTable.setDate(mRow, DATE_NULL); 
                       else if(dataTable.dataType== IData.TYPE.LONG) dataTable.setLongValue(mRow, Long.MIN_VALUE); 
                       else if(dataTable.dataType== IData.TYPE.STRING) dataTable.setString(mRow, null); 
                       else if(dataTable.dataType== IData.TYPE.BOOLEAN) dataTable.setIntValue(mRow, BOOLEAN_NULL.byteValue()); 
                     }
                      
                   }
                 }  
               }
            }
          }
        }
      }
    // Committed after the structural padding above and before this column's own padding, which
    // still adds strings through setString.
    this.pool.commitData();
      // First row past the allocated pages, since rows inside allocated pages already hold index
      // 0. With one page, padding to rowNo 5000 sets rows 4096 to 4999.
      int nextRow = (mPages * PAGE_SIZE);
      if(mInMemoryRows >0)
      {
        // When every row up to rowNo fits in memory, only the unallocated tail is padded, which
        // also allocates its pages.
        if(rowNo<= mInMemoryRows)
        {
        for(int row=nextRow;row<rowNo;row++)
        {
          mCommitToFile=false;
          setString(row, null);
        }
        }else
        {
          // Otherwise padding starts after the last row written to either tier. With mInMemoryRows
          // 100, mMemoryRowCount 100 and mRowCount 2, rows 102 up to rowNo - 1 are each appended
          // to the file as empty entries.
          for(int row=mRowCount+mMemoryRowCount;row<rowNo;row++)
          {
          if(row<mInMemoryRows)
            mCommitToFile=false;
          else
            mCommitToFile=true;
          setString(row, null);
          }
        }
      } else 
      {
        for(int row=mRowCount+mMemoryRowCount;row<rowNo;row++)
        {
        if(row<mInMemoryRows)
          mCommitToFile=false;
        else
          mCommitToFile=true;
        setString(row, null);
        }
      }
      // Cleared so that later setString calls choose the tier by row number again.
      mCommitToFile=false;
	  }
	
  /**
   * Initializes the TableColumn's pool
   */
  @Override
	  public void intialize(int capacity) {
    // Only the pool is reset; pages already allocated keep their indexes.
    this.pool.intialize();
	  }

  /**
   * Storage is allocated on demand when rows are set.
   */
  @Override
	  public void allocate(int capacity) {
	  }
	
	public void initializeRead(int capacity)
	{
		// Pages are rounded up: capacity 5000 gives 1 full page plus offset 904, so 2 pages, all
		// allocated now at the current width.
		int pages = capacity >>> SHIFT;
	    int offset = capacity & PAGE_MASK;
	    if (offset != 0)
	      pages++;
	    mPageCapacity = pages;
	    mPage = new Object[mPageCapacity];
	    mPages = 0;
	    if (mBits == 16)
	    {
	      while (mPages < pages)
	        mPage[mPages++] = new short[PAGE_SIZE];
	    } else
	    {
	      while (mPages < pages)
	        mPage[mPages++] = new int[PAGE_SIZE];
	    }
	    this.pool.intialize();
	}

  /**
   * Does nothing; storage grows on demand.
   */
  @Override
	  public void resize(int capacity, int newCapacity) {
	  }

  /**
   * Extends the storage up to the page holding row
   */
  private void extend(int row) {
    // The directory doubles, or grows further when the row's page lies beyond twice the current
    // capacity.
    int page = row >>> SHIFT;
    // Taking page+1 as a floor also covers a zero capacity left by initializeRead(0), where
    // doubling alone would stay at zero; the directory may also jump several pages at once.
    if(page>=mPageCapacity) {
      int newCapacity = Math.max(mPageCapacity*2, page+1);
      Object[] newPage = new Object[newCapacity];
      System.arraycopy(mPage, 0, newPage, 0, mPageCapacity);
      mPage = newPage;
      mPageCapacity = newCapacity;
    }

    // Every page up to and including the row's page is allocated, so skipped pages exist and read
    // as index 0.
    if( mBits == 16 ) {
      while( mPages <= page )
        mPage[mPages++] = new short[PAGE_SIZE];
    } else {
      while( mPages <= page )
        mPage[mPages++] = new int[PAGE_SIZE];
    }
  }

  /**
   * Widens every page from short to int and switches mBits to 32; the change is one-way, and a
   * call at 32 bits does nothing.
   */
  public void increaseBitLenght() {
    if( mBits == 16 ) {
      for(int page=0;page<mPages;page++) {
        short[] sData = (short[])mPage[page];
        int[] iData = new int[PAGE_SIZE];
        // Copies values unchanged; stored shorts are not negative, because setString and copyValue
        // widen before storing an index above Short.MAX_VALUE.
        for(int i=0;i<PAGE_SIZE;i++) iData[i] = sData[i];
        mPage[page] = iData;
      }
      mBits = 32;
    }
  }

  /**
   * @return storage Pool
   */
  @Override
	  public StringPool getPool() {
    return this.pool;
  }
	
  public int getUniqueValues() {
    return this.pool.getUniqueValues();
  }

  /**
   * A memory row is empty when its index is 0, which setString stores for null, or when the index
   * points at the terminating zero char of an empty string in the pool.
   */
  @Override
	  public boolean isEmptyOrNull(int row) {
    if(row<mInMemoryRows) {
      int page = row >>> SHIFT;
      int offset = (row & PAGE_MASK);
      if( mBits == 16 ) {
        short[] sdata = (short[])mPage[page];
        int index = (int)sdata[offset];
        return ((index == 0) || pool.characters[index] == 0);
      } else {
        int[] sdata = (int[])mPage[page];
        int index = sdata[offset];
        return ((index == 0) || pool.characters[index] == 0);
      }	      
    }else
    {
        // File rows are decoded; a null stored there reads back as an empty string and also counts
        // as empty.
        String str = getString(row);
        if(str == null || str.isEmpty())
          return true;
    }
    return false;
  }

  /**
   * @return the index into the pool of the row-th element
   */
  @Override
	  public int getIndex(int row) {
    // No threshold check: only rows below mInMemoryRows have a pool index in the pages.
    int page = row >>> SHIFT;
    int offset = (row & PAGE_MASK);
    if( mBits == 16 ) {
      short[] sdata = (short[])mPage[page];
      return sdata[offset];
    } else {
      int[] sdata = (int[])mPage[page];
      return sdata[offset];
    }
  }


  /**
   * Returns the data-file offset of a file row by reading its eight-byte index entry at (row -
   * mInMemoryRows) * 8; row 1003 with mInMemoryRows 1000 reads bytes 24 to 31. Read errors are
   * logged and give offset 0.
   */
  private long getRowPointer(int row)
  {
    long ptr=0;
    long pos=0;
    // The first file row resets the position to the start of the index.
    if(row == mInMemoryRows)
    {
      mCurrRow = 0;
      try
      {
        mTmpFileRafIndex.seek(0);
      } catch (IOException e)
      {
        Logger.log(e ,Logger.EXCEPTION);
      }
    }else if(row > mInMemoryRows)
      mCurrRow = (row -(mInMemoryRows));
    // For a row below mInMemoryRows, mCurrRow keeps its previous value.
    pos = mCurrRow*8;
    try
    {
      if(pos >=0)
        mTmpFileRafIndex.seek(pos);
      byte[] bytes = new byte [8];
      mTmpFileRafIndex.read(bytes);
      ptr = BE.readInt64(bytes,0);
      return ptr;
    } catch (EOFException e)
    {
      Logger.log(e ,Logger.EXCEPTION);
    }catch (IOException e)
    {
      Logger.log(e ,Logger.EXCEPTION);
    }
    return ptr;
  }


  /**
   * @return the string value of the row-th element
   */
  @Override
	  public String getString(int row) {
    // Memory rows come straight from the pool; file rows are read from the data file at the offset
    // given by getRowPointer, as a length followed by that many UTF-8 bytes.
    if (row < mInMemoryRows && mInMemoryRows > 0)
    {
      mCurrRow = 0;
      int page = row >>> SHIFT;
      int offset = (row & PAGE_MASK);
      if (mBits == 16)
      {
        short[] sdata = (short[]) mPage[page];
        return pool.readString(sdata[offset]);
      } else
      {
        int[] sdata = (int[]) mPage[page];
        return pool.readString(sdata[offset]);
      }
    }
    // Stays null only if the file read fails; a stored null or a padding entry decodes to an empty
    // string.
    String str = null;
      long ptr = getRowPointer(row);
      byte[] bytes = null;
      try
      {
        mTmpFileRaf.seek(ptr);
        // The four-byte length prefix sets how many bytes follow.
        int pointerLength = BE.readInt32(mTmpFileRaf);
        bytes = new byte[pointerLength];
        mTmpFileRaf.read(bytes,  0,  pointerLength);
        str = new String(bytes,"UTF-8");
      }catch(IOException e)
      {
        Logger.log("TableColumnString3.getString" ,e ,Logger.EXCEPTION);
      }
    
    return str;

  }

  /**
   * @return the double value of the row-th element
   */
  @Override
	  public double getDoubleValue(int row) {
    // Any parse failure, including empty or null text, yields NaN.
    if (row < mInMemoryRows && mInMemoryRows > 0)
    {
      int page = row >>> SHIFT;
      int offset = (row & PAGE_MASK);
      String s;
      if (mBits == 16)
      {
        short[] sdata = (short[]) mPage[page];
        s=pool.readString(sdata[offset]);
      } else
      {
        int[] sdata = (int[]) mPage[page];
        s= pool.readString(sdata[offset]);
      }
      try
      { 
        return Double.parseDouble(s);
      } catch (Exception e)
      {
        return Double.NaN;
      }
    }
        try
        {
          return Double.parseDouble(getString(row));
        } catch (Exception e)
        {
          return Double.NaN;
        }
    
    }

  @Override
	  public int getIntValue(int row) {
    if (row < mInMemoryRows && mInMemoryRows > 0)
    {
      int page = row >>> SHIFT;
      int offset = (row & PAGE_MASK);
      String s;
      if (mBits == 16)
      {
        short[] sdata = (short[]) mPage[page];
        s = pool.readString(sdata[offset]);
      } else
      {
        int[] sdata = (int[]) mPage[page];
        s= pool.readString(sdata[offset]);
      }
      try
      {
        return Integer.parseInt(s);
      } catch (Exception ex)
      {
        // Unparsable text, such as "1.0" written by setDoubleValue, gives 0 here, the same as a
        // stored zero.
        return 0;
      }
    }else
    {
      try
      {
      return Integer.parseInt(getString(row));
    } catch (Exception ex)
      {
        return 0;
      }
    }
	  }

  @Override
	  public long getLongValue(int row) {
    if (row < mInMemoryRows && mInMemoryRows > 0)
    {
      int page = row >>> SHIFT;
      int offset = (row & PAGE_MASK);
      String s;
      if (mBits == 16)
      {
        short[] sdata = (short[]) mPage[page];
        s=  pool.readString(sdata[offset]);
      } else
      {
        int[] sdata = (int[]) mPage[page];
        s= pool.readString(sdata[offset]);
      }
      try
      {
        return Long.parseLong(s);
      }catch(Exception e)
      {
        return 0l;
      }
    }
    try
    {
      return Long.parseLong(getString(row));
    }catch(Exception e)
    {
      return 0l;
    }
	  }

  /**
   * @return the DATE value of the row-th element
   */
  @Override
	  public Date getDate(int row) {
    if (row < mInMemoryRows && mInMemoryRows > 0)
    {
      int page = row >>> SHIFT;
      int offset = (row & PAGE_MASK);
      String dateString;
      if (mBits == 16)
      {
        short[] sdata = (short[]) mPage[page];
        dateString= pool.readString(sdata[offset]);
      } else
      {
        int[] sdata = (int[]) mPage[page];
        dateString= pool.readString(sdata[offset]);
      }
      // Both tiers parse the stored text with the same xsd date conversion that setDate uses to
      // write it.
      return FormatUtil.xsdStringToDate(dateString);
    }
    return FormatUtil.xsdStringToDate(getString(row));
  }
  
  /**
   * @return the DATE value of the row-th element
   */
  public Date getDate2(int row) {
    if (row < mInMemoryRows && mInMemoryRows > 0)
    {
      int page = row >>> SHIFT;
      int offset = (row & PAGE_MASK);
      String dateString;
      if (mBits == 16)
      {
        short[] sdata = (short[]) mPage[page];
        dateString= pool.readString(sdata[offset]);
      } else
      {
        int[] sdata = (int[]) mPage[page];
        dateString= pool.readString(sdata[offset]);
      }
      // Only the first 23 chars are parsed, which covers yyyy-MM-ddTHH:mm:ss.SSS. Parsing starts
      // at position 0.
      if (dateString == null)
        return null;
      dateString  =dateString.substring(0, Math.min(23, dateString.length()));
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
      // The ParsePosition overload returns null instead of throwing when the text does not match
      // the pattern; any text after the 23rd char, such as a zone offset, plays no part.
      return dateFormat.parse(dateString, new ParsePosition(0));
    }
    String date = getString(row);
    if (date == null)
      return null;
    date = date.substring(0, Math.min(23, date.length()));
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
    return dateFormat.parse(date, new ParsePosition(0));   
  }


  /**
   * @return the Object value of the row-th element
   */
  @Override
	  public Object getValue(int row) {
      return getString(row);
  }


  /**
   * @return the hashCode of the row-th element
   */
  @Override
	  public int hashCode(int row) {
    if(row<mInMemoryRows) {
      int page = row >>> SHIFT;
      int offset = (row & PAGE_MASK);
      int index = 0;
      if( mBits == 16 ) {
        short[] sdata = (short[])mPage[page];
        index = (int)sdata[offset];
      } else {
        int[] sdata = (int[])mPage[page];
        index = sdata[offset];
      }
      // If the pool reports unique values, which is any value of -1 or more, equal strings share
      // an index, so the index itself serves as the hash while no row is in the file; file rows
      // hash their text, so memory rows then hash their text too.
      if (this.pool.getUniqueValues() > -1 && mRowCount == 0) {
        return index;
      }
      return this.pool.hashCode(index);
    }
    else 
    {
      // File rows hash their decoded text through String.hashCode.
      return getValue(row).hashCode();
    }
  }

  /**
   * Sets the string value of the row-th element
   */
  @Override
	  public void setString(int row, String pValue) {
    // File path: forced by mCommitToFile, taken for any row at or past the threshold, and for
    // every row when the threshold is zero or less.
    if(mCommitToFile || row >= mInMemoryRows || mInMemoryRows <= 0)
    {
      try {
       // Append positions are taken from the Files' lengths, so the index is flushed before its
       // length is read; the data file is flushed at the end of every call for the same reason.
       mTmpFileRafIndex.flush();
       mTmpFileRaf.seek(mTmpFile.length());
       mTmpFileRafIndex.seek(mTmpFileIndex.length());
       // Padding keeps file row n at table row mInMemoryRows+n: with mInMemoryRows 100, mRowCount
       // 2 and row 105, three empty entries are written for rows 102 to 104 before row 105 becomes
       // file row 5.
       if(!mCommitToFile && (((row-mInMemoryRows) >0 && mTmpFile.length() ==0) || (row-mInMemoryRows) > mRowCount))
        {
          // pad the file with empty rows up to the requested row
          while(mRowCount < (row-mInMemoryRows)) {
            // The index entry is the data file's current write position, taken before the entry's
            // bytes are written.
            mTmpFileRafIndex.write(ByteBuffer.allocate(8).putLong(mTmpFileRaf.getFilePointer()).array());
            mTmpFileRaf.write(mByteLen);
            mTmpFileRaf.write(new byte[]{});
            mRowCount++;
          }
        }
        // A value or a null takes one new entry at the end of both files, whatever row number was
        // given.
        mTmpFileRafIndex.write(ByteBuffer.allocate(8).putLong(mTmpFileRaf.getFilePointer()).array());
        if(pValue != null)
        {
          mTmpFileRaf.write(ByteBuffer.allocate(4).putInt(pValue.getBytes("UTF-8").length).array());
          mTmpFileRaf.write(pValue.getBytes("UTF-8"));
          mRowCount++;
        }else
        {
          mTmpFileRaf.write(mByteLen);
          mTmpFileRaf.write(new byte[]{});
          mRowCount++;
        } 
        mTmpFileRaf.flush();
      }catch(IOException e)
      {
        Logger.log("TableColumnString3.setString" ,e ,Logger.EXCEPTION);
      }
    }
    else
    {
      int page = row >>> SHIFT;
      int offset = (row & PAGE_MASK);
      int stringPos=0;
      // Index 0 stands for null; a non-null string gets its position in the pool.
      if(pValue != null)
        stringPos = this.pool.addString(pValue);

      // Widening happens before the cast below, so an index such as 40000 is never stored as a
      // negative short.
      if( mBits == 16 && stringPos > Short.MAX_VALUE) {
        increaseBitLenght();
      }

      // extend allocates at the new width, since any widening above has already run.
      if( mPages <= page ) extend(row);

      if( mBits == 16 ) {
        short[] sdata = (short[])mPage[page];
        sdata[offset] = (short)stringPos;
        mMemoryRowCount++;
      } else {
        int[] sdata = (int[])mPage[page];
        sdata[offset] = stringPos;
        mMemoryRowCount++;
      }

    }
  }

  /**
   * Sets the date value of the row-th element
   */
  @Override
	  public void setDate(int row, Date pValue) {
    // Both branches do the same: a non-null date is stored as its xsd string and a null as a null
    // string.
    if (row < mInMemoryRows && mInMemoryRows > 0)
    {
      if (pValue != null)
      {
        String date = FormatUtil.dateToXSDString(pValue);
        this.setString(row, date);
      } else
        this.setString(row, null);
    } else if (pValue != null)
    {
      String date = FormatUtil.dateToXSDString(pValue);
      this.setString(row, date);
    } else
      this.setString(row, null);

  }

  /**
   * Sets the value of the row-th element
   */
  @Override
	  public void setDoubleValue(int row, double value) {
    // Stored as text, for example "1.0" for 1; getDoubleValue parses it back.
    this.setString(row, Double.toString(value));
  }

  /**
   * Sets the value of the row-th element
   */
  @Override
	  public void setIntValue(int row, int value) {
    this.setString(row, Integer.toString(value));
  }

  /**
   * Sets the value of the row-th element
   */
  @Override
	  public void setLongValue(int row, long value) {
    this.setString(row, Long.toString(value));
  }

  /**
   * Does nothing for this column type.
   */
  @Override
	  public void setKeyIfNull(int row, int value) {
    return;
  }


  /**
   * Copies the value from another TableColumnString3;
   * other column types are ignored
   */
  @Override
	  public void copyValue(int row, TableColumn source, int sourceRow) {
    // Memory rows copy the raw pool index of a source memory row. This relies on both columns
    // sharing a pool, as derive() gives. A source file row has no index and is copied by its text.
    if(row<mInMemoryRows && source.getClass() == TableColumnString3.class
       && sourceRow < ((TableColumnString3)source).mInMemoryRows) {
      // Copies the raw index, widening first if it exceeds the short range and allocating the
      // target page as needed.
      TableColumnString3 from = (TableColumnString3)source;
      int page1 = row >>> SHIFT;
      int offset1 = (row & PAGE_MASK);
      if( mPages <= page1 ) extend(row);
      int index = from.getIndex(sourceRow);
      if( mBits == 16 && index > Short.MAX_VALUE) increaseBitLenght();
      if( mBits == 16 ) {
        short[] sdata1 = (short[])mPage[page1];
        sdata1[offset1] = (short)index;
      } else {
        int[] sdata1 = (int[])mPage[page1];
        sdata1[offset1] = index;
      }
    }else if(source.getClass() == TableColumnString3.class) 
      this.setString(row, source.getString(sourceRow));

  }

  public int compare2(int row1,
      int row2) {
      // Orders by String.compareTo on the decoded text of both rows in either tier, so it is
      // case-sensitive.
      return this.getString(row1).compareTo(this.getString(row2));
  }


  @Override
	  public int compare(int row1,
      int row2) {
    // Memory rows compare case-insensitively on the pool characters, uppercasing only a differing
    // pair; rows sharing an index compare equal at once.
    if(row1<mInMemoryRows && row2<mInMemoryRows){
      int result = 0;
      int index1;
      int index2;
      int page1 = row1 >>> SHIFT;
      int offset1 = (row1 & PAGE_MASK);
      int page2 = row2 >>> SHIFT;
      int offset2 = (row2 & PAGE_MASK);
      if(page1 > 0 || page2 > 0) {
        result = 0;
      }
      if( mBits == 16 ) {
        short[] sdata1 = (short[])mPage[page1];
        index1 = (int)(sdata1[offset1]);
        short[] sdata2 = (short[])mPage[page2];
        index2 = (int)(sdata2[offset2]);
      } else {
        int[] sdata1 = (int[])mPage[page1];
        index1 = sdata1[offset1];
        int[] sdata2 = (int[])mPage[page2];
        index2 = sdata2[offset2];
      }
      if (index1 != index2) {
        char c1 = pool.characters[index1++];
        char c2 = pool.characters[index2++];

        while(c1 != 0)
        {
          if(c1!= c2)
          {
            c1 = Character.toUpperCase(c1);
            c2 = Character.toUpperCase(c2);
            if(c1 != c2) {
              // These are totally different characters:
              result = c1-c2;
              break;
            }
          }
          c1 = pool.characters[index1++];
          c2 = pool.characters[index2++];
        }
        // If one string is a prefix of the other, the difference of the final chars decides: "ab"
        // against "abc" gives 0 - 'c', a negative result.
        if(result == 0) {
          result = c1-c2;
        }
      }
      return result;
    }else
    {
      int result = 0;
    // Other rows compare decoded Strings case-sensitively; a null sorts first, and two nulls also
    // give -1.
    String  srRow1 = getString(row1);
    String srRow2 = getString(row2);
    if(srRow1 != null && srRow2 !=null)
      result = srRow1.compareTo(srRow2);
    else
      result = (srRow1==null)?-1:1;
    
    return result;
    }
  }

  @Override
	  public boolean equals(int row1,
      int row2) {
    // Memory rows match char by char, case-sensitively, on the pool characters.
    if(row1<mInMemoryRows && row2<mInMemoryRows){
      int index1;
      int index2;
      int page1 = row1 >>> SHIFT;
      int offset1 = (row1 & PAGE_MASK);
      int page2 = row2 >>> SHIFT;
      int offset2 = (row2 & PAGE_MASK);
      if( mBits == 16 ) {
        short[] sdata1 = (short[])mPage[page1];
        index1 = (int)sdata1[offset1];
        short[] sdata2 = (short[])mPage[page2];
        index2 = (int)sdata2[offset2];
      } else {
        int[] sdata1 = (int[])mPage[page1];
        index1 = sdata1[offset1];
        int[] sdata2 = (int[])mPage[page2];
        index2 = sdata2[offset2];
      }

      if (index1 == index2) {
        // Same index, so strings are the same.
        return true;
      }

      char c1 = pool.characters[index1++];
      char c2 = pool.characters[index2++];

      while(c1 != 0) {
        if (c1!= c2) {
          return false;
        }
        c1 = pool.characters[index1++];
        c2 = pool.characters[index2++];
      }
      // The loop stops at row1's terminator, so this also requires row2 to end there.
      return (c1==c2);
    }else
    {
    	// Rows outside memory compare their decoded text; two null values count as unequal.
    	String  strRow1 = getString(row1);
      String  strRow2 = getString(row2);
      if(strRow1 != null && strRow2 !=null && strRow1.equals(strRow2))
        return true;
      else
        return false;
    }
  }

  @Override
  public boolean contains(int row,
      char[] findMC,char[] findLC) {
    // findMC and findLC are zero-terminated forms of the search text, in mixed and lower case; a
    // char matches if it equals findMC's char or its lowercase equals findLC's. Each start
    // position in the pool string is tried in turn.
    if(row<mInMemoryRows){
      int index1=-1;
      int page1 = row >>> SHIFT;
      int offset1 = (row & PAGE_MASK);
      if(mBits == 16) {
        short[] sdata1 = (short[])mPage[page1];
        index1 = (int)sdata1[offset1];
      } else {
        int[] sdata1 = (int[])mPage[page1];
        index1 = sdata1[offset1];
      }
      char[] chars = pool.characters;
      char c1,c2,l1;
      int i,j, first = index1;
      while(chars[first]!=0) {
        for(i = first,j=0;(c1=chars[i])!=0;i++,j++) {
          // For "Hello" and findLC "ll", start 2 matches 'l' and 'l', then 'o' fails against the
          // terminator, and the check below returns true.
          if((c1==(c2=findMC[j]))||(l1=Character.toLowerCase(c1))==findLC[j]) {
            continue;
          }
          break;
        }
        // Reaching findMC's terminator means the whole search text matched from this start. An
        // empty search text matches any non-empty row but not an empty one, since the outer loop
        // never runs for it.
        if(findMC[j] == 0) {
          return true;
        }
        first++;
      }
      return false;
    }else
    {
      String  strRow1 = getString(row);
      // File rows use String.contains with each array's text up to its zero, so only the exact
      // mixed-case or lowercase form matches.
      if(strRow1 != null && (strRow1.contains(searchText(findMC)) || strRow1.contains(searchText(findLC))))
        return true;
      else
        return false;
      }
  }

  @Override
	  public boolean startsWith(int row,
      char[] findMC,char[] findLC) {
    // Same per-char rule as contains, but only from the first character; success needs findMC's
    // terminator to be reached by the end of the row text.
    if(row<mInMemoryRows){
      int index1=-1;
      int page1 = row >>> SHIFT;
      int offset1 = (row & PAGE_MASK);
      if(mBits == 16) {
        short[] sdata1 = (short[])mPage[page1];
        index1 = (int)sdata1[offset1];
      } else {
        int[] sdata1 = (int[])mPage[page1];
        index1 = sdata1[offset1];
      }
      char[] chars = pool.characters;
      char c1,c2,l1;
      int i,j, first = index1;
      for(i = first,j=0;(c1=chars[i])!=0;i++,j++) {
        if(findMC[j] == 0) {
          return true;
        }
        if((c1==(c2=findMC[j]))||(l1=Character.toLowerCase(c1))==findLC[j]) {
          continue;
        }
        return false;
      }
      return findMC[j] == 0;
    }
    else
    {
      String  strRow1 = getString(row);
      if(strRow1 != null && (strRow1.startsWith(searchText(findMC)) || strRow1.startsWith(searchText(findLC))))
        return true;
      else
        return false;
    }
  }

  public boolean contains(int row,
      char[] find) {
    // Exact-case search on the pool characters, with find zero-terminated.
    if(row<mInMemoryRows){
      int index1=-1;
      int page1 = row >>> SHIFT;
      int offset1 = (row & PAGE_MASK);
      if(mBits == 16) {
        short[] sdata1 = (short[])mPage[page1];
        index1 = (int)sdata1[offset1];
      } else {
        int[] sdata1 = (int[])mPage[page1];
        index1 = sdata1[offset1];
      }
      char[] chars = pool.characters;
      int i,j, first = index1;
      boolean more = true;
      while(more) {
        // Advances while both chars match and the row text has not ended.
        for(i = first,j=0;chars[i]==find[j]&&chars[i]!=0;i++,j++) ;
        if(find[j] == 0) {
          return true;
        }
        // If the row text ran out first, every later start is shorter still, so no match is
        // possible. An empty find matches at once, even on an empty row.
        if(chars[i] == 0) {
          return false;
        }
        first++;
      }
      return false;
    }
    else
    {
      String  strRow1 = getString(row);
      if(strRow1 != null && strRow1.contains(searchText(find)))
        return true;
      else
        return false;
      }
  }

  /**
   * Memory rows count chars up to the pool terminator; file rows use the decoded String, and a
   * null gives 0.
   */
  public int length(int row) {
    if(row<mInMemoryRows){
    int index1=-1;
    int page1 = row >>> SHIFT;
    int offset1 = (row & PAGE_MASK);
    if(mBits == 16) {
      short[] sdata1 = (short[])mPage[page1];
      index1 = (int)sdata1[offset1];
    } else {
      int[] sdata1 = (int[])mPage[page1];
      index1 = sdata1[offset1];
    }
    char[] chars = pool.characters;
    int i = index1;
    while(chars[i]!=0){
      i++;
    }
    return i-index1;
    }
    else
    {
      String  strRow1 = getString(row);
      if(strRow1 != null)
        return strRow1.length();
      else
        return 0;
      }
  }

  /**
   * Takes chars up to the first zero or the end of the array, following the terminator convention
   * of the pool scans.
   */
  private static String searchText(char[] find) {
    int n = 0;
    while (n < find.length && find[n] != 0)
      n++;
    return new String(find, 0, n);
  }

  /**
   * No aggregate is computed for this string column; every function gives NaN.
   */
  @Override
	  public double getTotal(int from, int to, IData.FUNC_TYPE function) {
    return Double.NaN;
  }

  /**
   * Writes nothing for this column type.
   */
  @Override
	  public void write(DataOutputStream out, int rowNo) throws IOException 
	    {
	    }

  /**
   * Reads nothing for this column type.
   */
  @Override
	  public void read(DataInputStream in, int rowNo) throws IOException 
	    {
	    }

  /**
   * Computes storage memory for rows elements
   */
  @Override
	  public long getMemory(int rows) {
    // Estimates heap use only: 8 bytes per directory slot, 2 or 4 bytes per row, the pool and 256
    // fixed bytes; rows in the temp files add nothing. With 256 slots, 16 bits and 10000 rows,
    // that is 2048 + 20000 + pool + 256.
    long width = (mBits == 16 ? 2 : 4);

    return
    mPageCapacity*8 +
    ((long)rows)*width +
    pool.getMem() +
    256;
  }

  /**
   * Prints column diagnostics to System.out
   */
  @Override
	  public void printDiagnostics() {
    System.out.print(name);
    pool.printDiagnostics();
  }

  @Override
	  public void cleanUp() {
    // Handles and files may be shared with a derived column, so cleaning up either one closes and
    // deletes them for both. The handles are closed before the Files are deleted.
    try
    {
	if (mTmpFileRaf != null)
	  mTmpFileRaf.close();
	  if (mTmpFileRafIndex != null)
	  mTmpFileRafIndex.close();
	  mTmpFileRaf=null;
	  mTmpFileRafIndex=null;
    } catch (IOException e)
    {
      Logger.log(e , Logger.EXCEPTION);
    }
    if(mTmpFile != null)
      mTmpFile.delete();
    if(mTmpFileIndex != null)
      mTmpFileIndex.delete();
  }
}

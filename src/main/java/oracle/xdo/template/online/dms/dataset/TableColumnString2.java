/*
 * Stores a text column as one pool index per row: the characters live in a StringPool, and each
 * row holds the position of its '\0'-terminated string there, with position 0 stored for a null
 * value. A row number splits into a page number (row >>> 12) and an offset within a 4096-entry
 * page. Pages are short[] while every stored index fits in 16 bits, and all of them are widened
 * together to int[] once setString or copyValue must store a larger index. Numeric and date
 * accessors convert to and from the pooled text, while compare, equals, contains, startsWith and
 * length walk pool.characters directly. commitData pads the column and related child tables after
 * loading, and write and read stream a marker, the bit width, the index pages and then the pool,
 * in that order.
 */
package oracle.xdo.template.online.dms.dataset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.xdo.common.util.FormatUtil;
import oracle.xdo.template.online.dms.common.IData;

/**
 * An mBits of 16 means short[] pages and any other value means int[] pages; every accessor casts
 * its page by this rule, so mBits must agree with the real array type of every page.
 */
public final class TableColumnString2 extends TableColumn {

    /**
     * PAGE_SIZE must equal 1 << SHIFT and PAGE_MASK must be PAGE_SIZE-1, so that row >>> SHIFT
     * gives the page and row & PAGE_MASK the offset; row 5000 is page 1, offset 904.
     */
    private int                PAGE_SIZE          = 4096;
    private int                PAGE_MASK          = PAGE_SIZE-1;
    private int                SHIFT              = 12;
    // each page holds pool indexes, as short[] (16 bits) or int[] (32 bits)
    private java.lang.Object[]  mPage;    
    /**
     * Count of page arrays allocated; they fill mPage from slot 0 without gaps, so a row's page
     * exists exactly when its page number is below mPages.
     */
    private int                mPages;
    /**
     * Length of the mPage slot array, not the number of pages in use; extend grows it when a row
     * lies beyond it.
     */
    private int                mPageCapacity;
        
    /**
     * derive hands this same pool object to derived columns, so their indexes point into one
     * shared character array.
     */
    StringPool pool = new StringPool();
    
    /**
     * Starts with 256 empty page slots and no pages; the first setString allocates page arrays.
     */
    public TableColumnString2() {
        super();
        mPage = null;
        mPages = 0;
        mPageCapacity = 0;
        mPageCapacity = 256;
        mPage = new java.lang.Object[mPageCapacity];
        mPages = 0;
    }
    
    /**
     * The derived column gets its own empty pages but shares this column's pool, table, name, type
     * and bit width, so indexes copied between them with copyValue resolve to the same text.
     */
    public TableColumn derive() {
        TableColumnString2 derived = new TableColumnString2();
        derived.columnType = COLUMN_TYPE.FIELD;
        derived.table = this.table;
        derived.name = this.name;
        derived.dataType = this.dataType;
        derived.mBits = this.mBits;
        derived.pool = this.pool;
        return derived;
    }
    
    /**
     * Commits the pool, pads child rows until this column's table matches its parent's row count,
     * then writes null to every row from the end of the allocated pages up to n.
     */
    public void commitData(int n){
        int rows;
        pool.commitData();
        
        // Padding only applies to a table with a parent; a top-level table goes straight to the
        // null fill below.
        if(this.table!=null) {
          if(this.table.getParent()!=null) {
            rows = this.table.getParent().getRowCount();
            int drows = this.table.getRowCount();
            // Data columns other than KEY and '..' pad the child table one row per pass; for
            // example, a parent with 10 rows and a child with 7 gets three rows added.
            if((this.dataType != IData.TYPE.KEY) && (!this.name.equals("..")) 
                      && drows < rows){

              Table mTable;
              Table childTable;
              // add null rows to the child table until it matches the parent's row count
              while(drows < rows) {
                mTable = this.table.getParent();
                childTable = this.table;
                int parentRow = childTable.getRowCount();
                int c = mTable.getColumn(this.table.getName());
                // Links parent row parentRow, through the parent's column named after this table,
                // to the child's current row count, which is the row about to be added.
                mTable.setKeyIfNull(parentRow, c, childTable.getRowCount());               

                int ii = childTable.addRow();
                // Column 0 of the new child row stores the parent row number.
                childTable.setIntValue(ii, 0, parentRow);
                // Every column other than '..' and KEY columns gets its type's null marker:
                // MIN_VALUE for double, int and long, DATE_NULL, a null string, or BOOLEAN_NULL as
                // a byte; other types are left untouched.
                for(int i=0; i<childTable.getColumnCount(); i++) {

                    if(childTable.getColumnName(i).equals("..")||
                       childTable.getType(i).equals(IData.TYPE.KEY)) {
                        continue;
                    }
                    if (childTable.getType(i) == IData.TYPE.DOUBLE) {
                        childTable.setDoubleValue(ii, i, Double.MIN_VALUE);
                    } else if (childTable.getType(i) == IData.TYPE.INTEGER) {
                        childTable.setIntValue(ii, i, Integer.MIN_VALUE);
                    } else if (childTable.getType(i) == IData.TYPE.DATE) {
                        childTable.setDate(ii, i, DATE_NULL);
                    } else if (childTable.getType(i) == IData.TYPE.LONG) {
                        childTable.setLongValue(ii, i, Long.MIN_VALUE);
                    } else if (childTable.getType(i) == IData.TYPE.STRING) {
                        childTable.setString(ii, i, null);
                    } else if (childTable.getType(i) == IData.TYPE.BOOLEAN) {
                        childTable.setIntValue(ii, i, BOOLEAN_NULL.byteValue()); 
                    }
                }
                drows++;
              }
            }
            else if((this.dataType == IData.TYPE.KEY) && (!this.name.equals(".."))
                     &&  this.table.getName().startsWith("LIST") && drows < rows){

                // Reached for a KEY column in a table whose name starts with LIST: pads the same
                // way, and for each column of the new row that has a child table also adds a row
                // there.
                Table mTable;
                Table childTable;
                while(drows < rows) {
                  mTable = this.table.getParent();
                  childTable = this.table;
                  int parentRow = childTable.getRowCount();
                  int c = mTable.getColumn(this.table.getName());

                  mTable.setKeyIfNull(parentRow, c, childTable.getRowCount());               

                  int ii = childTable.addRow();
                  childTable.setIntValue(ii, 0, parentRow);
                  
                  for(int i=0; i<childTable.getColumnCount(); i++) {
                    Table t = childTable.getChildTable(i);
                    if(t==null || (t.getType(i) == IData.TYPE.KEY)||(t.getName().equals(".."))) continue;

                    childTable.setKeyIfNull(childTable.getRowCount(), i, childTable.getRowCount());
                    parentRow = childTable.getRowCount();
                    // The new row in the column's child table stores its own row number in column
                    // 0.
                    ii = t.addRow();
                    t.setIntValue(ii, 0, ii);

                    // Only when that child table's context table is this column's childTable are
                    // the context table's data columns filled with null markers at the new row.
                    if(this.childTable.equals(t.getContextTable())) {
                        Table tempTable = t.getContextTable();
                        for(int x=0; x<tempTable.getColumnCount(); x++) {
                            if(tempTable.getColumnName(x).equals("..")||
                               tempTable.getType(x).equals(IData.TYPE.KEY)) {
                                continue;
                            }

                            TableColumn dataTable = tempTable.getInternalTableColumn(x);
                            if (dataTable.dataType == IData.TYPE.DOUBLE) {
                                dataTable.setDoubleValue(ii, Double.MIN_VALUE);
                            } else if (dataTable.dataType == IData.TYPE.INTEGER) {
                                dataTable.setIntValue(ii, Integer.MIN_VALUE);
                            } else if (dataTable.dataType == IData.TYPE.DATE) {
                                dataTable.setDate(ii, DATE_NULL);
                            } else if (dataTable.dataType == IData.TYPE.LONG) {
                                dataTable.setLongValue(ii, Long.MIN_VALUE);
                            } else if (dataTable.dataType == IData.TYPE.STRING) {
                                dataTable.setString(ii, null);
                            } else if (dataTable.dataType == IData.TYPE.BOOLEAN) {
                                dataTable.setIntValue(ii, BOOLEAN_NULL.byteValue()); 
                            }
                        }
                    }
                  }
                  drows++;
                }
            }
          }
        }

        // Unwritten rows inside allocated pages already hold 0, the null index, because new Java
        // arrays are zero-filled; only rows past the last page need setString. Example: one page
        // and n = 5000 sets rows 4096 to 4999, which allocates page 1.
        int nextRow = mPages*PAGE_SIZE;
        for(int row=nextRow; row<n; row++) {
            setString(row, null);
        }

    }
    
    /**
     * Only the pool is reset; pages and the bit width stay as they are.
     */
    public void intialize(int capacity){
        pool.intialize();
    }
    
    public void allocate(int capacity) {
    }
    
    /**
     * Allocates every page for capacity rows up front in the current width, so mBits must be set
     * before the call, as read does. Example: capacity 5000 gives 5000 >>> 12 = 1 page plus one
     * for the remainder 904, so 2 pages.
     */
    public void initializeRead(int capacity) {        
        int pages = capacity >>> SHIFT;
        short off = (short)(capacity & PAGE_MASK);
        if(off!=0) pages++;
        // The slot array is sized exactly to the page count, so a later extend starts growing from
        // there.
        mPageCapacity = pages;
        mPage = new java.lang.Object[mPageCapacity];
        mPages = 0;
        if(mBits==16) {
            while(mPages<pages) {
                mPage[mPages++] = new short[PAGE_SIZE];
            }
        } else {
            while(mPages<pages) {
                mPage[mPages++] = new int[PAGE_SIZE];
            }
        }
        pool.intialize();
    }
    
    public void resize(int capacity, int newCapacity) {
    }
    
    /**
     * The slot array doubles, or grows further when the row's page lies beyond twice the current
     * capacity.
     */
    private void extend(int row) {
        int page = row >>> SHIFT;
        // Example: 256 slots and row 2000000 give page 488, so the array grows to max(512, 489) =
        // 512 slots.
        if(page>=mPageCapacity) {
            int newCapacity = Math.max(mPageCapacity * 2, page + 1);
            java.lang.Object[] newPage = new java.lang.Object[newCapacity];
            System.arraycopy(mPage, 0, newPage, 0, mPageCapacity);
            mPage = newPage;
            mPageCapacity = newCapacity;
        }
        // Allocates every missing page up to the row's page, not just that one, so pages stay
        // contiguous; new pages take the current width.
        if(mBits == 16) {
            while(mPages<=page) mPage[mPages++] = new short[PAGE_SIZE];
        }
        else {
            while(mPages<=page) mPage[mPages++] = new int[PAGE_SIZE];
        }
    }

    // converts all short[] pages to int[] pages so larger pool indexes fit
    public void increaseBitLenght() {
        // Each short page is copied into a new full-size int page; setString and copyValue widen
        // before storing any index above Short.MAX_VALUE, so the shorts they store are
        // non-negative and keep their value.
        if(mBits==16) {
            for(int page=0; page<mPages; page++) {
                int i;
                short[] sData = (short[])mPage[page];
                int[] iData = new int[PAGE_SIZE];
                for(i=0; i<PAGE_SIZE; i++) {
                    iData[i] = sData[i];
                }
                mPage[page] = iData;
            }
            // Set only after every page is converted, because accessors choose their cast by
            // mBits.
            mBits =32;
        }
        
    }
    
    public StringPool getPool() {
        return pool;
    }
    
    public int getUniqueValues() {
        return pool.getUniqueValues();
    }
    
    /**
     * Null is index 0, and an index whose first pooled character is '\0' is an empty string; a
     * page slot holding no array also counts as empty.
     */
    public boolean isEmptyOrNull(int row) {
        int page = row >>> SHIFT;
        int offset = row & PAGE_MASK;

        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            if(sdata==null) return true;
            short index = sdata[offset];
            return index==0 || pool.characters[index]==0;
        } else {
            int[] sdata = (int[])mPage[page];
            if(sdata==null) return true;
            int index = sdata[offset];
            return index==0 || pool.characters[index]==0;
        }

    }

    /**
     * Returns the raw pool position for the row; copyValue reads the source column this way.
     */
    public int getIndex(int row) {
        int page = row >>> SHIFT;
        int offset = row & PAGE_MASK;

        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            return sdata[offset];
        } else {
            int[] sdata = (int[])mPage[page];
            return sdata[offset];
        }

    }
    
    /**
     * The row must lie on an allocated page; otherwise the array access throws rather than
     * returning null.
     */
    public String getString(int row) {
        
        int page = row >>> SHIFT;
        int offset = row & PAGE_MASK;

        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            return pool.readString(sdata[offset]);
        } else {
            int[] sdata = (int[])mPage[page];
            return pool.readString(sdata[offset]);
        }
    }
    
    /**
     * Any parse failure, including null text, yields NaN; a value stored by setDoubleValue(row,
     * 1.5) reads back from the text "1.5".
     */
    public double getDoubleValue(int row) {
        int page = row >>> SHIFT;
        int offset = row & PAGE_MASK;
        String s;
        
        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            s = pool.readString(sdata[offset]);
        } else {
            int[] sdata = (int[])mPage[page];
            s = pool.readString(sdata[offset]);
        }
        try {
          return Double.parseDouble(s);
        } catch (Exception e) {        
          return Double.NaN;
        }
    }
    
    /**
     * Unparseable text such as "1.5", or null, returns 0, so a stored 0 cannot be told apart from
     * a failed parse.
     */
    public int getIntValue(int row) {
        int page = row >>> SHIFT;
        int offset = row & PAGE_MASK;
        String s;

        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            s = pool.readString(sdata[offset]);
        } else {
            int[] sdata = (int[])mPage[page];
            s = pool.readString(sdata[offset]);
        }
        
        try {
          return Integer.parseInt(s);
        } catch (Exception ex) {        
          return 0;
        }
    }
    
    /**
     * Unlike the int and double getters there is no fallback: non-numeric or null text throws
     * NumberFormatException.
     */
    public long getLongValue(int row) {
        int page = row >>> SHIFT;
        int offset = row & PAGE_MASK;
        String s;
        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            s = pool.readString(sdata[offset]);
        } else {
            int[] sdata = (int[])mPage[page];
            s = pool.readString(sdata[offset]);
        }
        return Long.parseLong(s);
    }
    
    /**
     * setDate stores dates as XSD-formatted text, and FormatUtil turns that text back into a Date.
     */
    public Date getDate(int row) {
        int page = row >>> SHIFT;
        int offset = row & PAGE_MASK;
        String dateString;
        
        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            dateString = pool.readString(sdata[offset]);
        } else {
            int[] sdata = (int[])mPage[page];
            dateString = pool.readString(sdata[offset]);
        }
        return FormatUtil.xsdStringToDate(dateString);
    }    

    /**
     * Reads only the first 23 characters, exactly the length of the yyyy-MM-dd'T'HH:mm:ss.SSS
     * pattern, so anything after the milliseconds is dropped; shorter text makes substring throw,
     * and a failed parse returns null.
     */
    public Date getDate2(int row) {
        int page = row >>> SHIFT;
        int offset = row & PAGE_MASK;

        String dateString;
        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            dateString = pool.readString(sdata[offset]);
        } else {
            int[] sdata = (int[])mPage[page];
            dateString = pool.readString(sdata[offset]);
        }
      dateString = dateString.substring(0,23);
      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
      // Parsing starts at the first character of the string.
      return dateFormat.parse(dateString, new ParsePosition(0));    
    }        
    
    /**
     * Values come back as strings whatever setter stored them.
     */
    public Object getValue(int row) {
        return getString(row);
    }

    /**
     * When pool.getUniqueValues() reports a non-negative count the raw index is the hash;
     * otherwise the pool computes one from the index.
     */
    public int hashCode(int row) {
        int page = row >>> SHIFT;
        int offset = row & PAGE_MASK;

        int index = 0;
        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            index = sdata[offset];
        } else {
            int[] sdata = (int[])mPage[page];
            index =  sdata[offset];
        }
        
        if(pool.getUniqueValues()>-1) return index;
        else return pool.hashCode(index);
    }

    /**
     * Null stores index 0 without touching the pool; any other value is added to the pool and its
     * position stored.
     */
    public void setString(int row, String pValue) {
        int page = row >>> SHIFT;
        int offset = row & PAGE_MASK;

        int stringPos = 0;
        if(pValue!=null) stringPos = pool.addString(pValue);
        
        // Widening must happen before the store below, which picks its cast by mBits; otherwise an
        // index such as 40000 would be cut down by the (short) cast.
        if(mBits==16 && stringPos>Short.MAX_VALUE) increaseBitLenght();            

        // Allocates this and any earlier missing pages, in the new width if widening just
        // happened.
        if(mPages<=page) extend(row);
        
        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            sdata[offset] = (short)stringPos;
        } else {
            int[] sdata = (int[])mPage[page];
            sdata[offset] = stringPos;
        }
        
        
    }
    
    /**
     * A null date stores the null index 0; others are stored as XSD text.
     */
    public void setDate(int row, Date pValue) {
        if(pValue!=null) {
            String date = FormatUtil.dateToXSDString(pValue);
            setString(row, date);
        } else {
            setString(row, null);
        }
    } 
    /**
     * Stored in Double.toString form, so 1.5 becomes "1.5".
     */
    public void setDoubleValue(int row, double value){
        setString(row, Double.toString(value));
    }
    /**
     * Numbers are kept as text: setIntValue(row, 42) stores "42" and getIntValue parses it back.
     */
    public void setIntValue(int row, int value){
        setString(row, Integer.toString(value));
    }
    public void setLongValue(int row, long value){
        setString(row, Long.toString(value));
    }
    public void setKeyIfNull(int row, int value) {
    }

    /**
     * Copies the source row's pool index, not its text, so the value reads from this column's pool
     * and matches the source only when both share a pool, as derived columns do; sources of any
     * other class are ignored.
     */
    public void copyValue(int row, TableColumn source, int sourceRow) {
        if(source.getClass()!=TableColumnString2.class) return;
        TableColumnString2 from = (TableColumnString2)source;
        int page1 = row >>> SHIFT;
        int offset1 = row & PAGE_MASK;
        int page2 = sourceRow >>> SHIFT;
        int offset2 = sourceRow & PAGE_MASK;
        
        // Here the page is allocated before widening, the reverse of setString; both orders end
        // with every page in the final width because increaseBitLenght converts all allocated
        // pages.
        if(mPages<=page1) extend(row);
        int index = from.getIndex(sourceRow);
        if(mBits==16 && index>Short.MAX_VALUE) increaseBitLenght();
        
        if(mBits==16) {
            short[] sdata1 = (short[])mPage[page1];
            sdata1[offset1] = (short)index;
        } else {
            int[] sdata1 = (int[])mPage[page1];
            sdata1[offset1] = index;
        }
    }

    /**
     * Case-sensitive String ordering, unlike compare below.
     */
    public int compare2(int row1, int row2) {
        return getString(row1).compareTo(getString(row2));
    }   
    
    // case-insensitive comparison of the pooled strings
    public int compare(int row1, int row2) {
        int result = 0;
        int index1, index2;
        int offset1 = row1 & PAGE_MASK;
        int offset2 = row2 & PAGE_MASK;
        int page1 = row1 >>> SHIFT;
        int page2 = row2 >>> SHIFT;

        if(page1 > 0 || page2 > 0) result = 0;
        
        if(mBits==16) {
            short[] sdata1 = (short[])mPage[page1];
            index1 =  sdata1[offset1];
            short[] sdata2 = (short[])mPage[page2];
            index2 =  sdata2[offset2];
        } else {
            int[] sdata1 = (int[])mPage[page1];
            index1 =  sdata1[offset1];
            int[] sdata2 = (int[])mPage[page2];
            index2 =  sdata2[offset2];
        }        

        // The same pool position means the same text, so no walk is needed.
        if(index1==index2) return 0;
        
        char[] chars = pool.characters;

        char c1 = chars[index1++];
        char c2 = chars[index2++];
        
	// Characters are uppercased only when they differ, and the first pair still unequal decides;
	// "ab" against "ABC" matches a and b, then c1 is '\0' and the loop ends.
	while(c1!='\0') {
            if(c1!=c2) {
                c1 = Character.toUpperCase(c1);
                c2 = Character.toUpperCase(c2);
                if(c1!=c2) {
                    result = c1-c2;
                    break;
                }

            }
	    c1 = chars[index1++];
	    c2 = chars[index2++];
	}
	// Reached when the loop ran out: c1-c2 then orders the shorter string first, so "ab" against
	// "ABC" gives 0 - 'C', a negative result.
	if(result == 0) result = c1-c2;

        return result;
    }

    /**
     * Exact, case-sensitive equality over the pooled characters.
     */
    public boolean equals(int row1, int row2) {
        int index1, index2;
        int offset1 = row1 & PAGE_MASK;
        int offset2 = row2 & PAGE_MASK;
        int page1 = row1 >>> SHIFT;
        int page2 = row2 >>> SHIFT;

        if(mBits==16) {
            short[] sdata1 = (short[])mPage[page1];
            index1 =  sdata1[offset1];
            short[] sdata2 = (short[])mPage[page2];
            index2 =  sdata2[offset2];
        } else {
            int[] sdata1 = (int[])mPage[page1];
            index1 =  sdata1[offset1];
            int[] sdata2 = (int[])mPage[page2];
            index2 =  sdata2[offset2];
        }        
        
        if(index1==index2) return true;
        
        char[] chars = pool.characters;

        char c1 = chars[index1++];
        char c2 = chars[index2++];
        
	while(c1!='\0') {
		if(c1!=c2) return false;
		c1 = chars[index1++];
		c2 = chars[index2++];
	}
	// Both strings must end together; "ab" against "abc" stops with c1 '\0' and c2 'c', giving
	// false.
	return c1 == c2;
    }
    
    /**
     * Tries every start position in the stored text; a pattern character matches if the stored one
     * equals findMC[j] or its lowercase equals findLC[j]. findMC must end with '\0', findLC must
     * be at least as long, and an empty stored string returns false even for an empty pattern.
     */
    public boolean contains(int row, char[] findMC, char[] findLC) {
        int offset = row & PAGE_MASK;
        int page = row >>> SHIFT;
        char c1, c2;
        int index = -1;
        
        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            index =  sdata[offset];
        } else {
            int[] sdata = (int[])mPage[page];
            index =  sdata[offset];
        }        
        
        char[] chars = pool.characters;
        int first = index;
        
        while(chars[first]!=0) {
            int i = first;
            int j = 0;
	    while ((c1=chars[i])!=0) {
                c2 = findMC[j];
		if (c1 == c2 || Character.toLowerCase(c1)==findLC[j]) {
		    i++;j++;
		}
                else break;
	    }
	    // Example: stored "Hello" with findMC "LL" and findLC "ll" fails at starts 0 and 1, then
	    // at start 2 matches l and l and stops at 'o' with findMC[2] == 0, so true.
	    if (findMC[j]==0) return true;
	    first++;
	}
	return false;
    }
    /**
     * Same per-character rule as the two-array contains, but tried only from the first stored
     * character.
     */
    public boolean startsWith(int row, char[] findMC, char[] findLC) {
        int offset = row & PAGE_MASK;
        int page = row >>> SHIFT;
        char c1, c2;
        int index = -1;
        
        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            index =  sdata[offset];
        } else {
            int[] sdata = (int[])mPage[page];
            index =  sdata[offset];
        }        
        
        char[] chars = pool.characters;
        
        // An empty stored string skips the loop and returns true only for an empty pattern.
        int i = index;
        int j = 0;
        
        // The loop exits early when the pattern ends; when the stored string ends first, the
        // pattern must end there too.
        while ((c1=chars[i])!=0) {
            c2 = findMC[j];
            if(c2==0) return true;
            if (c1 == c2 || Character.toLowerCase(c1)==findLC[j]) {
                i++;j++;
            }
            else return false;
        }
        return findMC[j]==0;
    }

    /**
     * Case-sensitive search; find must end with '\0', and an empty pattern returns true even for
     * an empty stored string, unlike the two-array contains.
     */
    public boolean contains(int row, char find[]){
        int offset = row & PAGE_MASK;
        int page = row >>> SHIFT;
        int index = -1;
        
        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            index =  sdata[offset];
        } else {
            int[] sdata = (int[])mPage[page];
            index =  sdata[offset];
        }        
        
        char[] chars = pool.characters;
        int first = index;
        int i,j;
        
        while(true) {
            i = first; j = 0;
            while (chars[i]==find[j] && chars[i]!=0) {i++;j++;}
            if (find[j]==0) return true;
            // The stored text ran out from this start, and every later start is shorter still, so
            // the search stops.
            if (chars[i]==0) return false;
            first++;
        }
        
    }
    
    /**
     * Counts characters from the row's pool position up to the '\0' terminator.
     */
    public int length(int row) {
        int offset = row & PAGE_MASK;
        int page = row >>> SHIFT;
        int index = -1;
        
        if(mBits==16) {
            short[] sdata = (short[])mPage[page];
            index =  sdata[offset];
        } else {
            int[] sdata = (int[])mPage[page];
            index =  sdata[offset];
        }        

        char[] chars = pool.characters;
        int i = index;
        while(chars[i]!=0) i++;
        return i-index;
    }

    /**
     * Yields NaN for every function type.
     */
    public double getTotal(int from, int to, IData.FUNC_TYPE function) {
        return Double.NaN;
    }    
    
    /**
     * Writes only rowNo entries, full pages of 4096 and a partial last page; 2 pages and rowNo
     * 5000 write 4096 then 904 entries. rowNo should fall in the last allocated page, matching the
     * page count read derives from it.
     */
    public void write(DataOutputStream f, int rowNo) throws IOException {
        short[] sdata;
        int[] idata;
        
        int page, row, rows=0;
        int lastPage = mPages-1;
            
        // format marker, checked again in read()
        f.writeInt(12345672);
        f.writeInt(mBits);
        
        if(mBits==16) {
            for(page=0; page<mPages; page++) {
                sdata = (short[])mPage[page];
                rows = (page==lastPage)?rowNo-lastPage*PAGE_SIZE:PAGE_SIZE;
                for(row=0; row<rows; row++) {        
                    f.writeShort(sdata[row]);
                }
            }
        } else {
            for(page=0; page<mPages; page++) {
                idata = (int[])mPage[page];
                rows = (page==lastPage)?rowNo-lastPage*PAGE_SIZE:PAGE_SIZE;
                for(row=0; row<rows; row++) {        
                    f.writeInt(idata[row]);
                }
            }        
        }
        
        // The pool follows the indexes, the order read expects.
        pool.write(f);
    }
    
    /**
     * Reads what write produced, in the same order: marker, bit width, index entries, pool.
     */
    public void read(DataInputStream f, int rowNo) throws IOException {
        { // validity check
            int b = f.readInt();
            if(b!=12345672) {
                throw new IOException("File Format corrupted in Table Column read");
            }
        }
        int page, row, rows =0;
        // The width must be read before initializeRead, which allocates short or int pages from
        // mBits.
        mBits = f.readInt();

        initializeRead(rowNo);

        rows=0;
        // Recomputes the page count initializeRead allocated, rowNo divided by 4096 rounded up.
        mPages = rowNo >>> SHIFT;
        int offset = rowNo & PAGE_MASK;
        if(offset!=0) mPages++;
        int lastPage = mPages-1;

        for(page=0; page<mPages; page++) {
            rows = (page==lastPage)?(rowNo-lastPage*PAGE_SIZE):PAGE_SIZE;
            if(mBits==16) {
                short[] sdata = (short[])mPage[page];                
                for(row=0; row<rows; row++) {
                    sdata[row] = f.readShort();
                }
            } else {
                int[] sdata = (int[])mPage[page];                
                for(row=0; row<rows; row++) {
                    sdata[row] = f.readInt();
                }
            }
        }
        pool.read(f);
    }
    
    /**
     * Counts 8 bytes per page slot, 2 or 4 bytes per row by width, the pool's figure and a fixed
     * 256; 256 slots and 1000 rows at 16 bits give 2048 + 2000 + pool + 256.
     */
    public long getMemory(int rows) {
        long width = (mBits==16)?2:4;
        return mPageCapacity*8+rows*width+pool.getMem()+256;
    }
    
    /**
     * Prints the column name without a newline, followed by the pool's own output.
     */
    public void printDiagnostics() {
        System.out.print(this.name);        
        pool.printDiagnostics();
    }
    
    public void cleanUp() {
    }
    
}

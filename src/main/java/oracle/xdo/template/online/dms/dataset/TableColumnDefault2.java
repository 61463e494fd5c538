/*
 * Stores one table column as pages of primitive arrays, 4096 rows to a page, where the page type
 * follows the data type: double for DOUBLE, int for INTEGER and KEY, long for DATE and LONG, byte
 * for BOOLEAN. Each row number splits by shift and mask into a page index and an offset. Setters
 * grow the slot array and create pages on demand, filling new slots with the type's null marker;
 * getters, compare and equals read without growing, so the row's page must already exist.
 * commitData pads a child table up to its parent's row count, writes null markers up to a given
 * row count and, for keys, replaces unset keys with the following row's key, which isEmptyOrNull
 * then reads. write and read move the first rowNo values behind a marker int, and read must be
 * given the rowNo that write used.
 */
package oracle.xdo.template.online.dms.dataset;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.FormatUtil;
import oracle.xdo.template.online.dms.common.IData;

/**
 * Table column that stores its values in fixed-size pages of primitive
 * arrays, one page per PAGE_SIZE rows.
 */

public class TableColumnDefault2 extends TableColumn
   {
      /**
       * Rows per page; PAGE_MASK and SHIFT are derived from it (4096 = 1 << 12), so changing one
       * of the three without the others breaks every page and offset computation.
       */
      private int                PAGE_SIZE = 4096;
      /**
       * Offset inside a page: row & 4095, so row 5000 has offset 904.
       */
      private int                PAGE_MASK = PAGE_SIZE - 1;
      /**
       * Page index: row >>> 12, so row 5000 is on page 1 (1 * 4096 + 904 = 5000).
       */
      private int                SHIFT = 12;
      /**
       * Slot array of pages; each filled slot holds one primitive array of PAGE_SIZE entries whose
       * element type matches dataType, and slots from mPages up are null.
       */
      private Object             mPage[] = null;
      /**
       * Number of pages created so far, always filled from slot 0 upward; rows below mPages *
       * PAGE_SIZE have storage.
       */
      private int                mPages = 0;
      /**
       * Length of mPage; extend doubles it when a row's page index reaches it.
       */
      private int                mPageCapacity = 0;
      /**
       * Holds the rowNo last passed to commitData.
       */
      private int                mRowNo = -1;

      /**
       * Starts with 256 page slots, room for 256 * 4096 = 1,048,576 rows before the slot array has
       * to grow, and with no pages at all; the first setter call creates them.
       */
      public TableColumnDefault2()
         {
            mPageCapacity = 256;
            mPage       = new Object[mPageCapacity];
            mPages      = 0;
         }

      /**
       * Gives a new empty field column with the same table, name and data type; it has no pages of
       * its own and no childTable, so as a KEY column its commitData skips the backward key walk.
       */
      public TableColumn derive()
         {
            TableColumnDefault2 derived;
            derived = new TableColumnDefault2();
            derived.columnType = Column.COLUMN_TYPE.FIELD;
            derived.table      = this.table;
            derived.name       = this.name;
            derived.dataType   = this.dataType;
            derived.childTable = null;

            return derived;
         }

      /**
       * Called with the row count the column should reach; first pads the child table against its
       * parent, then writes null markers into rows that have no page yet, and for keys fills every
       * unset key from the row after it.
       */
      public void commitData(int rowNo)
         {
             // Child-table padding happens only when the column has a table and that table has a
             // parent.
             if (table != null)
               {
                 if (table.getParent() != null)
                   {
                     int pRowCount = table.getParent().getRowCount();
                     int currRowCount = table.getRowCount();

                     // Field columns other than the ".." column pad the child table so it gets as
                     // many rows as the parent.
                     if ((dataType != IData.TYPE.KEY) && (!name.equals("..")) )
                       {
                         if (currRowCount < pRowCount)
                           {
                             int pId = 0;
                             // One pass per parent row that has no child row yet; pId is re-read
                             // from the child's row count on every pass.
                             for (int x = currRowCount; x < pRowCount; x++)
                               {
                                 Table mTable = table.getParent();
                                 Table childTable = table;

                                 pId = childTable.getRowCount();

                                 // The parent's column is found by the child table's name.
                                 int mColumn = mTable.getColumn(table.getName());

                                 int mRow = pId;

                                 // Calls setKeyIfNull on the parent at row pId with the child's
                                 // row count taken before the new child row is added.
                                 mTable.setKeyIfNull(mRow, mColumn, childTable.getRowCount());

                                 mTable = childTable;
                                 // Adds the padding row to the child table; column 0 of it gets
                                 // pId, the parent row it pairs with.
                                 mRow = mTable.addRow();
                                 mTable.setIntValue(mRow, 0, pId);

                                 // Each column of the new row except ".." and KEY columns gets its
                                 // type's null marker, the same markers extend fills with; STRING
                                 // columns get null.
                                 for (int cc = 0; cc < mTable.getColumnCount(); cc++)
                                   {
                                     if ((!mTable.getColumnName(cc).equals("..")) && !mTable.getType(cc).equals(IData.TYPE.KEY))
                                       {
                                         if (mTable.getType(cc) == IData.TYPE.DOUBLE)
                                           mTable.setDoubleValue(mRow, cc, Double.MIN_VALUE);
                                         else if (mTable.getType(cc) == IData.TYPE.INTEGER)
                                           mTable.setIntValue(mRow, cc, Integer.MIN_VALUE);
                                         else if (mTable.getType(cc) == IData.TYPE.DATE)
                                           {
                                             mTable.setDate(mRow, cc, DATE_NULL);
                                           }
                                         else if (mTable.getType(cc) == IData.TYPE.LONG)
                                           {
                                             mTable.setLongValue(mRow, cc, Long.MIN_VALUE);
                                           }
                                         else if (mTable.getType(cc) == IData.TYPE.STRING)
                                           mTable.setString(mRow, cc, null);
                                         else if (mTable.getType(cc) == IData.TYPE.BOOLEAN)
                                           mTable.setIntValue(mRow, cc, BOOLEAN_NULL.byteValue());
                                       }
                                    }

                                }
                              }
                          }
                        else
                          {
                            // Key columns pad only when their table's name starts with "LIST";
                            // other key columns skip padding.
                            if ((dataType == IData.TYPE.KEY) && (!name.equals("..")) )
                              {
                                if (table.getName().startsWith("LIST"))
                                {
                                if (currRowCount < pRowCount)
                                  {
                                    int pId = 0;
                                    for (int x = currRowCount; x < pRowCount; x++)
                                      {
                                        Table mTable = table.getParent();
                                        Table childTable = table;

                                        pId = childTable.getRowCount();

                                        int mColumn = mTable.getColumn(table.getName());

                                        int mRow = pId;

                                        mTable.setKeyIfNull(mRow, mColumn, childTable.getRowCount());

                                        mTable = childTable;
                                        mRow = mTable.addRow();
                                        mTable.setIntValue(mRow, 0, pId);

                                        // For each child-table column that has a table of its own,
                                        // a row is added to that table as well.
                                        for (int cc = 0; cc < childTable.getColumnCount(); cc++)
                                          {
                                            Table t = childTable.getChildTable(cc);

                                            if ((t != null) && (t.getType(cc) != IData.TYPE.KEY) && (!t.getName().equals("..")))
                                              {
                                                mTable.setKeyIfNull(childTable.getRowCount(), cc, childTable.getRowCount());

                                                pId = childTable.getRowCount();

                                                mRow     = t.addRow();
                                                // The new row's column 0 holds its own row index.
                                                t.setIntValue(mRow, 0, mRow);

                                                // The new row's field columns get null markers only
                                                // when that table's context table is this column's
                                                // childTable.
                                                if (this.childTable.equals(t.getContextTable()))
                                                  {
                                                    Table tempTable = t.getContextTable();

                                                    for (int xx = 0; xx < tempTable.getColumnCount(); xx++)
                                                      {
                                                        if ((!tempTable.getColumnName(xx).equals("..")) && !tempTable.getType(xx).equals(IData.TYPE.KEY))
                                                          {
                                                           // Writes go straight to the context table's internal
                                                           // column objects, each keyed on its own dataType.
                                                           TableColumn dataTable = tempTable.getInternalTableColumn(xx);

                                                           if (dataTable.dataType == IData.TYPE.DOUBLE)
                                                             dataTable.setDoubleValue(mRow, Double.MIN_VALUE);
                                                           else if (dataTable.dataType == IData.TYPE.INTEGER)
                                                             dataTable.setIntValue(mRow, Integer.MIN_VALUE);
                                                           else if (dataTable.dataType == IData.TYPE.DATE)
                                                             dataTable.setDate(mRow, DATE_NULL);
                                                           else if (dataTable.dataType == IData.TYPE.LONG)
                                                             dataTable.setLongValue(mRow, Long.MIN_VALUE);
                                                           else if (dataTable.dataType == IData.TYPE.STRING)
                                                             dataTable.setString(mRow, null);
                                                           else if (dataTable.dataType == IData.TYPE.BOOLEAN)
                                                             dataTable.setIntValue(mRow, BOOLEAN_NULL.byteValue());

                                                          } // if column is field
                                                       } // column counter
                                                   } // if context table has been set correctly
                                               } // if correct column
                                           } // for columns
                                       } // for rows
                                   } // if more parent rows
                               } // if list construct
                           } // if key field
                       } // if
                   } // if parent exists
               } // if table exists

             // Rows below span already have a page; with mPages = 1 and rowNo = 5000 the loops
             // below write rows 4096 to 4999, which makes the setters create page 1.
             int span = mPages * PAGE_SIZE;
             // Recorded before the switch, so it is set even when the type is unknown.
             mRowNo = rowNo;

             switch (dataType)
               {
                 case DOUBLE:
                   for (int x = span; x < rowNo; x++)
                     {
                       setDoubleValue(x, Double.MIN_VALUE);
                     }
                   break;
                 case INTEGER:
                   for (int x = span; x < rowNo; x++)
                     {
                       setIntValue(x, Integer.MIN_VALUE);
                     }
                   break;
                 case DATE:
                   for (int x = span; x < rowNo; x++)
                     {
                       setDate(x, DATE_NULL);
                     }
                   break;
                 case LONG:
                   for (int x = span; x < rowNo; x++)
                     {
                       setLongValue(x, Long.MIN_VALUE);
                     }
                   break;
                 // BOOLEAN pads nothing here, so rows past the last written BOOLEAN page still
                 // have no page after this call.
                 case BOOLEAN:
                   break;
                 case KEY:
                   // Key pages are filled with -1 by extend, so these calls only force the pages
                   // to exist; a key that is already set is never changed.
                   for (int x = span; x < rowNo; x++)
                     {
                       setKeyIfNull(x, -1);
                     }
                   if (childTable != null)
                     {
                       // walk backwards so that unset keys take the key of the following row
                       int next = childTable.getRowCount();
                       int rr;
                       // With keys [0, -1, 3, -1] and 5 child rows: row 3 becomes 5, row 2 keeps 3
                       // and sets next to 3, row 1 becomes 3, row 0 stays 0, giving [0, 3, 3, 5].
                       for (int x = rowNo - 1; x >= 0; x--)
                         {
                           rr = getIntValue(x);
                           if (rr == -1)
                              {
                                setIntValue(x, next);
                              }
                            else
                              {
                                next = rr;
                              }
                         }
                     }
                   break;
                 default:
                   // Types with no page layout here, such as STRING, reach this branch and change
                   // nothing.
                   Logger.log(this,"Unknown data type TableColumnDefault2.commitData", Logger.EXCEPTION);
               }
         }

      /**
       * Allocates nothing, since allocate is empty; pages appear on the first write.
       */
      public void intialize(int capacity)
         {
            allocate(capacity);
         }

      /**
       * Left empty: storage comes from extend when a setter writes past the last page.
       */
      public void allocate(int capacity)
         {
         }

      /**
       * Left empty: the slot array grows only inside extend.
       */
      public void resize(int capacity, int newCapacity)
         {
         }

      /**
       * Prepares storage for read: throws away any old pages and creates exactly as many pages as
       * capacity rows need.
       */
      public void initializeRead(int capacity)
         {
            // Pages needed is capacity divided by 4096, rounded up: 5000 gives 1 plus 1 for the
            // 904-row remainder, 4096 gives 1, 0 gives 0.
            int span = capacity >>> SHIFT;
            int fract = capacity & PAGE_MASK;

            if (fract != 0)
               span ++;

            mPageCapacity = span;
            // The slot array is sized exactly to span, so a later write past these pages makes
            // extend double it.
            mPage = new Object[mPageCapacity];
            mPages = 0;

          switch (dataType)
              {
                case DOUBLE:
                  while (mPages < span)
                    mPage[mPages++] = new double[PAGE_SIZE];
                  break;
                case INTEGER:
                case KEY:
                  while (mPages < span)
                    mPage[mPages++] = new int[PAGE_SIZE];
                  break;
                case DATE:
                case LONG:
                  while (mPages < span){
                    mPage[mPages++] = new long[PAGE_SIZE];
                  }
                  break;
                case BOOLEAN:
                  while (mPages < span)
                    mPage[mPages++] =  new byte[PAGE_SIZE];
                  break;
                default:
                  Logger.log(this,"Unknown data type TableColumnDefault2.initializeRead", Logger.EXCEPTION);
                }
         }

      /**
       * Makes sure the page holding row exists, growing the slot array first and then creating
       * every missing page up to and including that one; callers call it only when mPages <= row
       * >>> SHIFT.
       */
      private void extend(int row)
         {
            // For row 1,200,000 span is 292; with 256 slots the loop below doubles once to 512.
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            // Doubling needs mPageCapacity above 0, so a capacity of 0, which initializeRead
            // sets for 0 rows, grows to 1 first.
            while (span >= mPageCapacity)
              {
                int newCapacity = (mPageCapacity == 0) ? 1 : mPageCapacity * 2;
                Object mNewPage[] = new Object[newCapacity];
                // Copies every old slot, null ones included, so pages already created keep their
                // index.
                System.arraycopy(mPage, 0, mNewPage, 0, mPageCapacity);
                mPage = mNewPage;
                mPageCapacity = newCapacity;
              }

          double[] ddata;
          int[] idata;
          long[] dadata;
          long[] ldata;
          byte[] bdata;
          int[] kdata;

          switch (dataType)
              {
                case DOUBLE:
                  // <= span so the page holding row itself is made; any gap between the last page
                  // and span gets pages too, so mPage never has a null slot below mPages.
                  while (mPages <= span)
                    {
                      ddata = new double[PAGE_SIZE];
                      // New rows read as null until written: isEmptyOrNull tests exactly these
                      // marker values.
                      Arrays.fill(ddata, Double.MIN_VALUE);
                      mPage[mPages++] = ddata;
                    }
                  break;
                case INTEGER:
                  while (mPages <= span)
                    {
                      idata = new int[PAGE_SIZE];
                      Arrays.fill(idata, Integer.MIN_VALUE);
                      mPage[mPages++] = idata;
                    }
                  break;
                case DATE:
                  while (mPages <= span)
                    {
                      dadata = new long[PAGE_SIZE];
                      Arrays.fill(dadata, Long.MIN_VALUE);
                      mPage[mPages++] = dadata;
                    }
                  break;
                case LONG:
                  while (mPages <= span)
                    {
                      ldata = new long[PAGE_SIZE];
                      Arrays.fill(ldata, Long.MIN_VALUE);
                      mPage[mPages++] = ldata;
                    }
                  break;
                case BOOLEAN:
                  while (mPages <= span)
                    {
                      bdata =  new byte[PAGE_SIZE];
                      Arrays.fill(bdata, BOOLEAN_NULL.byteValue());
                      mPage[mPages++] = bdata;
                    }
                  break;
                case KEY:
                  while (mPages <= span)
                   {
                     kdata =  new int[PAGE_SIZE];
                     // -1 is the unset key that setKeyIfNull, commitData and isEmptyOrNull all
                     // test for.
                     Arrays.fill(kdata, -1);
                     mPage[mPages++] = kdata;
                   }
                  break;
                default:
                  Logger.log(this,"Unknown data type TableColumnDefault2.extend", Logger.EXCEPTION);
              }
         }

      /**
       * Reports whether row holds its type's null marker; the page for row must exist, since
       * nothing here grows storage, and unknown types log and give false.
       */
      public boolean isEmptyOrNull(int row)
         {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

          switch (dataType)
              {
                case DOUBLE:
                  double[] data = (double[]) mPage[span];
                  return data[fract] == Double.MIN_VALUE;
                case INTEGER:
                  int[] idata = (int[]) mPage[span];
                  return idata[fract] == Integer.MIN_VALUE;
                case DATE:
                case LONG:
                  long[] ldata = (long[]) mPage[span];
                  return (ldata[fract] == Long.MIN_VALUE);
                case BOOLEAN:
                  byte[] bdata = (byte[]) mPage[span];
                  return (bdata[fract] == BOOLEAN_NULL.byteValue());
                case KEY:
                  int[] kdata = (int[]) mPage[span];
                  // With keys [0, 3, 3, 5] and 5 child rows, row 1 is empty (3 equals row 2's key
                  // 3), and row 3, the last, is empty because 5 equals the child row count.
                  if (kdata[fract] == -1)
                     return true;
                    else
                     {
                       // For a key, a row is empty when its start index equals the next row's
                       // start. The last row counts as empty when its key equals the child row
                       // count.
                       if (row + 1 < table.getRowCount())
                         {
                           return (getIntValue(row + 1) == kdata[fract]);
                         }
                        else
                         {
                          return (kdata[fract] == childTable.getRowCount());
                         }
                     }

                default:
                  Logger.log(this,"Unknown data type TableColumnDefault2.isEmptyOrNull", Logger.EXCEPTION);
              }
            return false;
         }

      /**
       * Renders the value as text; markers of numeric types are printed as numbers, so an INTEGER
       * null gives "-2147483648" and a DOUBLE null gives "4.9E-324".
       */
      public String getString(int row)
        {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            switch (dataType)
              {
                case DOUBLE:
                  double[] ddata = (double[]) mPage[span];
                  return Double.toString(ddata[fract]);
                case INTEGER:
                case KEY:
                  int[] idata = (int[]) mPage[span];
                  return Integer.toString(idata[fract]);
                case DATE:
                  long[] dadata = (long[]) mPage[span];
                  long d = dadata[fract];
                  // DATE_NULL is read as no date and returns null.
                  if (d != Long.MIN_VALUE)
                     {
                       Date dd = new Date(d);
                       // Dates are rendered as an XSD string, the same form setString reads back
                       // through xsdStringToDate.
                       return FormatUtil.dateToXSDString(dd);
                     }
                   else
                     return null;
                case LONG:
                  long[] ldata = (long[]) mPage[span];
                  return Long.toString(ldata[fract]);
                case BOOLEAN:
                  byte[] bdata = (byte[]) mPage[span];
                  // 1 gives "true", 0 gives "false"; any other byte, the null marker included,
                  // gives an empty string.
                  if ((bdata[fract] == 1))
                     return "true";
                  else if (bdata[fract] == 0)
                     return "false";
                  else
                     return "";
                default:
                  Logger.log(this,"Unknown data type TableColumnDefault2.getString", Logger.EXCEPTION);
              }
            return null;
         }

      /**
       * Widens the stored value to a double; markers of other types are not turned into
       * Double.MIN_VALUE, so an INTEGER null comes back as -2147483648.0.
       */
      public double getDoubleValue(int row)
         {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            switch (dataType)
               {
                 case DOUBLE:
                   double[] data = (double[]) mPage[span];
                   return data[fract];
                 case INTEGER:
                 case KEY:
                   int[] idata = (int[]) mPage[span];
                   return (double) idata[fract];
                 case DATE:
                   // Dates never convert: any DATE row, set or not, gives NaN, so getTotal over a
                   // DATE column with a set row is NaN.
                   return Double.NaN;
                 case LONG:
                   long[] ldata = (long[]) mPage[span];
                   return ldata[fract];
                 case BOOLEAN:
                   byte[] bdata = (byte[]) mPage[span];
                   // A negative byte is taken as null and gives the double null marker; 0 and 1
                   // come back as 0.0 and 1.0.
                   return (bdata[fract] >= 0) ? (double) bdata[fract] : Double.MIN_VALUE;
                 default:
                  Logger.log(this,"Error: TableColumnDefault2.getDoubleValue - unknown data type", Logger.EXCEPTION);
                }
              return Double.MIN_VALUE;
         }

      /**
       * Narrows the stored value to an int; commitData's key walk and isEmptyOrNull read keys
       * through here.
       */
      public int getIntValue(int row)
        {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            switch (dataType)
                {
                  case DOUBLE:
                    double[] data = (double[]) mPage[span];
                    // The cast truncates toward zero, so 3.9 gives 3 and the double null marker
                    // Double.MIN_VALUE gives 0.
                    return (int) data[fract];
                  case INTEGER:
                  case KEY:
                    int[] idata = (int[]) mPage[span];
                    return idata[fract];
                  case DATE:
                    return Integer.MIN_VALUE;
                  case LONG:
                    long[] ldata = (long[]) mPage[span];
                    // Only the low 32 bits survive, so the long null marker Long.MIN_VALUE, whose
                    // low half is all zero, gives 0.
                    return (int) ldata[fract];
                  case BOOLEAN:
                    byte[] bdata = (byte[]) mPage[span];
                    return (bdata[fract] >= 0) ? bdata[fract] : Integer.MIN_VALUE;
                  default:
                    Logger.log(this,"Error: TableColumnDefault2.getIntValue - unknown data type", Logger.EXCEPTION);
                 }
            return 0;
         }

	  /**
	   * Widens int and byte values; an INTEGER null comes back as -2147483648, not Long.MIN_VALUE,
	   * and a negative BOOLEAN byte gives Long.MIN_VALUE.
	   */
	  public long getLongValue(int row)
        {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            switch (dataType)
                {
                  case DOUBLE:
                    double[] data = (double[]) mPage[span];
                    return (long) data[fract];
                  case INTEGER:
                  case KEY:
                    int[] idata = (int[]) mPage[span];
                    return idata[fract];
                  case DATE:
                  case LONG:
                    long[] ldata = (long[]) mPage[span];
                    return ldata[fract];
                  case BOOLEAN:
                    byte[] bdata = (byte[]) mPage[span];
                    return (bdata[fract] >= 0) ? bdata[fract] : Long.MIN_VALUE;
                  default:
                    Logger.log(this,"Error: TableColumnDefault2.getLongValue - unknown data type", Logger.EXCEPTION);
                 }
            return Long.MIN_VALUE;
         }

      /**
       * Wraps the stored milliseconds in a Date; unlike getString, a DATE null marker still yields
       * a Date object rather than null, and other types log and give null.
       */
      public Date getDate(int row)
        {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            switch (dataType)
                {
                  case DATE:
                  case LONG:
                    long[] ldata = (long[]) mPage[span];
                    return new Date(ldata[fract]);
                  default:
                    Logger.log(this,"Error: TableColumnDefault2.getDate - unknown data type", Logger.EXCEPTION);
                 }
            return null;
         }

      /**
       * Boxes the typed getter's result; BOOLEAN comes back as an Integer of 1, 0 or
       * Integer.MIN_VALUE for a negative byte.
       */
      public Object getValue(int row)
          {
            switch (dataType)
               {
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
                    System.out.println("ERROR: TableColumn.getString Unknown data type");
                }

            return null;

         }

      /**
       * Per-row hash that agrees with equals for each handled type: equal stored values give equal
       * hashes.
       */
      public int hashCode(int row)
         {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

               switch (dataType)
                 {
                   case DOUBLE:
                     double[] data = (double[]) mPage[span];
                     long dbits = Double.doubleToLongBits(data[fract]);
                     // Folds the 64 bits of the double into 32 by xor of the high and low halves,
                     // as Double.hashCode does.
                     return (int)(dbits ^ (dbits >>> 32));
                   case INTEGER:
                   case KEY:
                     int[] idata = (int[]) mPage[span];
                     return idata[fract];
                   case DATE:
                   case LONG:
                     long[] ldata = (long[]) mPage[span];
                     long lbits = ldata[fract];
                     // Same fold for longs: for 0x0000000100000002 the hash is 1 ^ 2 = 3.
                     return (int)(lbits ^ (lbits >>> 32));
                   case BOOLEAN:
                     byte[] bdata = (byte[]) mPage[span];
                     // A negative byte, treated as null elsewhere, hashes to 0 like false.
                     return (bdata[fract] >= 0) ? bdata[fract] : 0;
                   default:
                     Logger.log(this,"Error: TableColumnDefault2.hashCode - unknown data type", Logger.EXCEPTION);
                  }
               return 0;
         }

      /**
       * Parses text into the column's type after making sure the row's page exists; text that does
       * not parse stores the type's null marker instead of failing.
       */
      public void setString(int row, String pValue)
        {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            if ((mPages <= span))
                extend(row);

            switch (dataType)
               {
                 case DOUBLE:
                   double[] ddata = (double[]) mPage[span];
                   try
                      {
                        // "12.5" stores 12.5; "abc" or null throws inside parseDouble and the
                        // catch stores Double.MIN_VALUE.
                        ddata[fract] = Double.parseDouble(pValue);
                      }
                    catch (Exception ex)
                      {
                        ddata[fract] = Double.MIN_VALUE;
                      }
                   break;
                 case INTEGER:
                 case KEY:
                   int[] idata = (int[]) mPage[span];
                   try
                      {
                        // KEY columns parse like INTEGER and overwrite the slot even when a key is
                        // already set, unlike setKeyIfNull.
                        idata[fract] = Integer.parseInt(pValue);
                      }
                    catch (Exception ex)
                      {
                        idata[fract] = Integer.MIN_VALUE;
                      }
                   break;
                 case DATE:
                   long[] dadata = (long[]) mPage[span];
                   // The XSD text is turned into a Date and its millisecond time is stored.
                   Date d = FormatUtil.xsdStringToDate(pValue);
                   dadata[fract] = d.getTime();
                   break;
                 case LONG:
                   long[] ldata = (long[]) mPage[span];
                   try
                      {
                        ldata[fract] = Long.parseLong(pValue);
                      }
                    catch (Exception ex)
                      {
                        ldata[fract] = Long.MIN_VALUE;
                      }
                   break;
                 case BOOLEAN:
                   byte[] bdata = (byte[]) mPage[span];
                   // Matching is exact and case-sensitive, so "TRUE" or "yes" stores the null
                   // marker.
                   if (pValue.equals("1") || pValue.equals("true"))
                       bdata[fract] = 1;
                    else if (pValue.equals("0") || pValue.equals("false"))
                       bdata[fract] = 0;
                    else
                       bdata[fract] = BOOLEAN_NULL;
                   break;
                 default:
                   Logger.log(this,"Error: TableColumnDefault2.setString - unknown data type", Logger.EXCEPTION);
                }
         }

      /**
       * Only DATE columns keep the date; every other type, LONG included, stores its own null
       * marker at the row.
       */
      public void setDate(int row, Date pValue)
        {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            if ((mPages <= span))
                extend(row);

            switch (dataType)
               {
                 case DOUBLE:
                   double[] ddata;
                   ddata = (double[]) mPage[span];
                   ddata[fract] = Double.MIN_VALUE;
                   break;
                 case INTEGER:
                 case KEY:
                   int[] idata;
                   idata = (int[]) mPage[span];
                   idata[fract] = Integer.MIN_VALUE;
                   break;
                 case DATE:
                   long[] dadata;
                   dadata = (long[]) mPage[span];
                   dadata[fract] = pValue.getTime();
                   break;
                 case LONG:
                   long[] ldata;
                   ldata = (long[]) mPage[span];
                   ldata[fract] = Long.MIN_VALUE;
                   break;
                 case BOOLEAN:
                   byte[] bdata;
                   bdata = (byte[]) mPage[span];
                   bdata[fract] = BOOLEAN_NULL;
                   break;
                 default:
                   Logger.log(this,"Error: TableColumnDefault2.setDate - unknown data type", Logger.EXCEPTION);
                }
         }

      /**
       * Stores value converted to the column type after making sure the page exists; commitData's
       * padding calls this with Double.MIN_VALUE for DOUBLE rows.
       */
      public void setDoubleValue(int row, double value)
         {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            if ((mPages <= span))
                extend(row);

            switch (dataType)
               {
                 case DOUBLE:
                   double[] ddata;
                   ddata = (double[]) mPage[span];
                   ddata[fract] = value;
                   break;
                 case INTEGER:
                 case KEY:
                   int[] idata;
                   idata = (int[]) mPage[span];
                   // The cast truncates toward zero, so 2.7 stores 2 and -2.7 stores -2; NaN
                   // stores 0.
                   idata[fract] = (int) value;
                   break;
                 case DATE:
                   long[] dadata;
                   dadata = (long[]) mPage[span];
                   dadata[fract] = Long.MIN_VALUE;
                   break;
                 case LONG:
                   long[] ldata;
                   ldata = (long[]) mPage[span];
                   ldata[fract] = (long) value;
                   break;
                 case BOOLEAN:
                   byte[] bdata;
                   bdata = (byte[]) mPage[span];
                   // Only exactly 1.0 and 0.0 count; 0.5 or the double null marker stores
                   // BOOLEAN_NULL.
                   if (value == 1.0)
                       bdata[fract] = 1;
                    else if (value == 0.0)
                       bdata[fract] = 0;
                    else
                       bdata[fract] = BOOLEAN_NULL;
                   break;
                 default:
                   Logger.log(this,"Error: TableColumnDefault2.setDoubleValue - unknown data type", Logger.EXCEPTION);
                }
         }

      /**
       * Stores value converted to the column type; commitData's key walk uses it to overwrite -1
       * keys, so for KEY it writes even when a key is set.
       */
      public void setIntValue(int row, int value)
        {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            if ((mPages <= span))
                extend(row);

            switch (dataType)
               {
                 case DOUBLE:
                   double[] ddata;
                   ddata = (double[]) mPage[span];
                   ddata[fract] = value;
                   break;
                 case INTEGER:
                 case KEY:
                   int[] idata;
                   idata = (int[]) mPage[span];
                   idata[fract] = value;
                   break;
                 case DATE:
                   long[] dadata;
                   dadata = (long[]) mPage[span];
                   dadata[fract] = Long.MIN_VALUE;
                   break;
                 case LONG:
                   long[] ldata;
                   ldata = (long[]) mPage[span];
                   // Widened as is, so Integer.MIN_VALUE stored here is not the long null marker
                   // Long.MIN_VALUE.
                   ldata[fract] = value;
                   break;
                 case BOOLEAN:
                   byte[] bdata;
                   bdata = (byte[]) mPage[span];

                   if (value == 1)
                       bdata[fract] = 1;
                    else if (value == 0)
                       bdata[fract] = 0;
                    else
                       bdata[fract] = BOOLEAN_NULL;
                   break;
                 default:
                   Logger.log(this,"Error: TableColumnDefault2.setIntVale - unknown data type", Logger.EXCEPTION);
                }
         }

      /**
       * Stores value converted to the column type; KEY has no case here, so a key column only logs
       * and its slot keeps its value.
       */
      public void setLongValue(int row, long value)
        {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            if ((mPages <= span))
                extend(row);

            switch (dataType)
               {
                 case DOUBLE:
                   double[] ddata;
                   ddata = (double[]) mPage[span];
                   ddata[fract] = value;
                   break;
                 case INTEGER:
                   int[] idata;
                   idata = (int[]) mPage[span];
                   // Both bounds are inclusive, so Integer.MAX_VALUE itself, and anything larger,
                   // stores the int null marker, as does Integer.MIN_VALUE and anything smaller.
                   if ((value >= Integer.MAX_VALUE) || (value <= Integer.MIN_VALUE))
                      idata[fract] = Integer.MIN_VALUE;
                    else
                      idata[fract] = (int) value;
                   break;
                 case DATE:
                 case LONG:
                   long[] ldata;
                   ldata = (long[]) mPage[span];
                   ldata[fract] = value;
                   break;
                 case BOOLEAN:
                   byte[] bdata;
                   bdata = (byte[]) mPage[span];
                   if (value == 1)
                       bdata[fract] = 1;
                    else if (value == 0)
                       bdata[fract] = 0;
                    else
                       bdata[fract] = BOOLEAN_NULL;
                   break;
                 default:
                   Logger.log(this,"Error: TableColumnDefault2.setLongValue - unknown data type", Logger.EXCEPTION);
                }
         }

      /**
       * Writes a key only into an unset slot, so the first value stored for a row wins; the page
       * is created even for non-KEY columns, which then only log.
       */
      public void setKeyIfNull(int row, int value)
        {
            int span = row >>> SHIFT;
            int fract = row & PAGE_MASK;

            if ((mPages <= span))
                extend(row);

            if (dataType == IData.TYPE.KEY)
              {
                int[] idata = (int[]) mPage[span];
                // An unset key is -1, the fill value extend uses for key pages.
                if (idata[fract] == -1)
                    idata[fract] = value;
              }
           else
              {
                Logger.log(this,"Error: TableColumnDefault2.setKeyIfNull - unknown data type", Logger.EXCEPTION);
              }
         }

      /**
       * Copies one row from source into row of this column through the typed getters and setters;
       * columns of different data types copy nothing.
       */
      public void copyValue(int row, TableColumn source, int sourceRow)
          {
            if (this.dataType != source.dataType)
                 return;

            switch (this.dataType)
               {
                 case DOUBLE:
                   this.setDoubleValue(row, source.getDoubleValue(sourceRow));
                   break;
                 case INTEGER:
                   this.setIntValue(row, source.getIntValue(sourceRow));
                   break;
                 case DATE:
                   // DATE has no break and continues into LONG, where setLongValue stores the
                   // source's raw long value, which is then the row's final value.
                   this.setDate(row, source.getDate(sourceRow));
                 case LONG:
                   this.setLongValue(row, source.getLongValue(sourceRow));
                   break;
                 case BOOLEAN:
                   this.setIntValue(row, source.getIntValue(sourceRow));
                   break;
                 case KEY:
                   // A key is copied only when the target row's key is still unset.
                   this.setKeyIfNull(row, source.getIntValue(sourceRow));
                   break;
                 default:
                   Logger.log(this,"Error: TableColumnDefault2.copyValue - unknown data type", Logger.EXCEPTION);
                }
         }

      /**
       * Three-way comparison of two rows of this column by their stored numbers; null markers take
       * part as ordinary values and both pages must exist.
       */
      public int compare(int row1, int row2)
          {
            int result = 0;
            int span1 = row1 >>> SHIFT;
            int span2 = row2 >>> SHIFT;
            int fract1 = row1 & PAGE_MASK;
            int fract2 = row2 & PAGE_MASK;

            switch (dataType)
               {
                 case DOUBLE:
                   double[] ddata1;
                   double[] ddata2;
                   ddata1 = (double[]) mPage[span1];
                   ddata2 = (double[]) mPage[span2];
                   double dv1 = ddata1[fract1];
                   double dv2 = ddata2[fract2];
                   // The double null marker is the smallest positive double, so it sorts after 0.0
                   // and negatives but before 0.5; NaN compares neither way and gives 0.
                   if (dv1 > dv2)
                       result = 1;
                    else if (dv1 < dv2)
                       result = -1;
                   break;
                 case INTEGER:
                   int[] idata1;
                   int[] idata2;
                   idata1 = (int[]) mPage[span1];
                   idata2 = (int[]) mPage[span2];
                   int iv1 = idata1[fract1];
                   int iv2 = idata2[fract2];
                   // The int null marker Integer.MIN_VALUE sorts before every set value.
                   if (iv1 > iv2)
                       result = 1;
                    else if (iv1 < iv2)
                       result = -1;
                   break;
                 case DATE:
                 case LONG:
                   long[] ldata1;
                   long[] ldata2;
                   ldata1 = (long[]) mPage[span1];
                   ldata2 = (long[]) mPage[span2];
                   long lv1 = ldata1[fract1];
                   long lv2 = ldata2[fract2];
                   if (lv1 > lv2)
                       result = 1;
                    else if (lv1 < lv2)
                       result = -1;
                   break;
                 case BOOLEAN:
                   byte[] bdata1;
                   byte[] bdata2;
                   bdata1 = (byte[]) mPage[span1];
                   bdata2 = (byte[]) mPage[span2];
                   byte bv1 = bdata1[fract1];
                   byte bv2 = bdata2[fract2];
                   if (bv1 > bv2)
                       result = 1;
                    else if (bv1 < bv2)
                       result = -1;
                   break;
                 // KEY has no case here and lands in default, giving 0 for any pair.
                 default:
                   Logger.log(this,"Error: TableColumnDefault2.compare - unknown data type", Logger.EXCEPTION);
                }

            return result;
         }

      /**
       * Tests two rows for the same stored value; null markers equal each other, both pages must
       * exist, and KEY columns log and give false.
       */
      public boolean equals(int row1, int row2)
          {
            int span1 = row1 >>> SHIFT;
            int span2 = row2 >>> SHIFT;
            int fract1 = row1 & PAGE_MASK;
            int fract2 = row2 & PAGE_MASK;

            switch (dataType)
               {
                 case DOUBLE:
                   double[] ddata1;
                   double[] ddata2;
                   ddata1 = (double[]) mPage[span1];
                   ddata2 = (double[]) mPage[span2];
                   double dv1 = ddata1[fract1];
                   double dv2 = ddata2[fract2];
                   // Plain == on doubles: a NaN never equals itself, and 0.0 equals -0.0.
                   return (dv1 == dv2);
                 case INTEGER:
                   int[] idata1;
                   int[] idata2;
                   idata1 = (int[]) mPage[span1];
                   idata2 = (int[]) mPage[span2];
                   int iv1 = idata1[fract1];
                   int iv2 = idata2[fract2];
                   return (iv1 == iv2);
                 case DATE:
                 case LONG:
                   long[] ldata1;
                   long[] ldata2;
                   ldata1 = (long[]) mPage[span1];
                   ldata2 = (long[]) mPage[span2];
                   long lv1 = ldata1[fract1];
                   long lv2 = ldata2[fract2];
                   return (lv1 == lv2);
                 case BOOLEAN:
                   byte[] bdata1;
                   byte[] bdata2;
                   bdata1 = (byte[]) mPage[span1];
                   bdata2 = (byte[]) mPage[span2];
                   byte bv1 = bdata1[fract1];
                   byte bv2 = bdata2[fract2];
                   return (bv1 == bv2);
                 default:
                   Logger.log(this,"Error: TableColumnDefault2.compare - unknown data type", Logger.EXCEPTION);
                }

            return false;
         }

      /**
       * function is not used: the result is always a plain sum over rows from to to-1, rows
       * holding their type's null marker left out.
       */
      public double getTotal(int from, int to, IData.FUNC_TYPE function)
          {
            // Rows [2.5, null, 4.0] of a DOUBLE column total 6.5; for KEY columns the key-based
            // isEmptyOrNull decides which rows are skipped.
            double result = 0;

            for (int x = from; x < to; x++)
              {
                if (!isEmptyOrNull(x))
                  result += getDoubleValue(x);
              }
          return result;
        }

      /**
       * Writes a marker int, then the first rowNo values page by page in the page's primitive
       * width; the count comes out as rowNo only when mPages is the number of pages rowNo needs.
       */
      public void write(DataOutputStream f, int rowNo)
           throws IOException
          {
             int num = 0;
             int lastPage = mPages - 1;

             double[] ddata;
             int[] idata;
             long[] ldata;
             byte[] bdata;

             // Marker that read checks before it takes in any values.
             f.writeInt(12345672);

             switch (dataType)
               {
                 case DOUBLE:

                   for (int p = 0; p < mPages; p++)
                      {
                        ddata = (double[]) mPage[p];
                        // Every page but the last writes all 4096 slots; with rowNo 5000 and 2
                        // pages, page 0 writes 4096 values and page 1 writes 5000 - 4096 = 904.
                        num = (p == lastPage) ? (rowNo - (lastPage * PAGE_SIZE)) : PAGE_SIZE;
                        for (int x = 0; x < num; x++)
                             f.writeDouble(ddata[x]);
                      }
                   break;

                 case INTEGER:
                 case KEY:
                   for (int p = 0; p < mPages; p++)
                      {
                        idata = (int[]) mPage[p];
                        num = (p == lastPage) ? (rowNo - (lastPage * PAGE_SIZE)) : PAGE_SIZE;
                        for (int x = 0; x < num; x++)
                             f.writeInt(idata[x]);
                      }
                   break;

                 case DATE:
                 case LONG:

                   for (int p = 0; p < mPages; p++)
                      {
                        ldata = (long[]) mPage[p];
                        num = (p == lastPage) ? (rowNo - (lastPage * PAGE_SIZE)) : PAGE_SIZE;
                        for (int x = 0; x < num; x++)
                             f.writeLong(ldata[x]);
                      }
                   break;

                 case BOOLEAN:

                   for (int p = 0; p < mPages; p++)
                      {
                        bdata = (byte[]) mPage[p];
                        num = (p == lastPage) ? (rowNo - (lastPage * PAGE_SIZE)) : PAGE_SIZE;
                        for (int x = 0; x < num; x++)
                             f.writeByte(bdata[x]);
                      }
                   break;
                 default:
                   Logger.log(this,"Error: TableColumnDefault2.write - unknown data type", Logger.EXCEPTION);
                }
         }

      /**
       * Replaces the column's storage with rowNo values from the stream, in the layout write
       * produces; rowNo must be the count write used, or values are misread.
       */
      public void read(DataInputStream f, int rowNo)
           throws IOException
          {
            int magic = f.readInt();
            // A wrong marker aborts before storage is touched.
            if (magic != 12345672)
                throw new IOException("File Format corrupted in Table Column read");

            int num = 0;

            // Allocates ceil(rowNo / 4096) pages and discards all old data.
            initializeRead(rowNo);

            double[] ddata;
            int[] idata;
            long[] ldata;
            byte[] bdata;

            // Gives the same page count initializeRead used, so the loop visits each page it
            // created.
            mPages = rowNo >>> SHIFT;
            int fract = rowNo & PAGE_MASK;

            if (fract != 0)
               mPages ++;

            int stop = mPages - 1;

            for (int p = 0; p < mPages; p++)
               {
                 // Same split as write: rowNo 5000 reads 4096 values into page 0 and 904 into page
                 // 1.
                 num = (p == stop) ? (rowNo - (stop * PAGE_SIZE)) : PAGE_SIZE;

             switch (dataType)
               {
                 case DOUBLE:
                   ddata = (double[]) mPage[p];
                   for (int x = 0; x < num; x++)
                        ddata[x] = f.readDouble();
                   break;
                 case INTEGER:
                 case KEY:
                   idata = (int[]) mPage[p];
                   for (int x = 0; x < num; x++)
                        idata[x] = f.readInt();
                   break;
                 case DATE:
                 case LONG:
                   ldata = (long[]) mPage[p];
                   for (int x = 0; x < num; x++)
                        ldata[x] = f.readLong();
                   break;
                 case BOOLEAN:
                   bdata = (byte[]) mPage[p];
                   for (int x = 0; x < num; x++)
                        bdata[x] = f.readByte();
                   break;
                 default:
                   Logger.log(this,"Error: TableColumnDefault2.read - unknown data type", Logger.EXCEPTION);
                }
            }
         }

      /**
       * Estimates memory for rows rows: 8 bytes per page slot, a fixed 256 and the per-row width
       * of the type; actual page size is not counted.
       */
      public long getMemory(int rows)
       {
            // With the initial 256 slots and 1000 INTEGER rows the result is 2048 + 256 + 4000 =
            // 6304.
            long mem = 8 * mPageCapacity + 256;

            switch (dataType)
               {
                  case DOUBLE:
                  case DATE:
                  case LONG:
                     mem += rows * 8;
                     break;
                 case INTEGER:
                  case KEY:
                    mem += rows * 4;
                    break;
                  case BOOLEAN:
                    mem += rows;
                    break;
                  default:
                    Logger.log(this,"Error: TableColumnDefault2.copyValue - unknown data type", Logger.EXCEPTION);
                    mem += rows  * 8;
                }

            return mem;
       }

      /**
       * Prints only the column name to standard output.
       */
      public void printDiagnostics()
          {
            System.out.println(name);
      }

      /**
       * Releases nothing; the pages stay referenced until the column itself is dropped.
       */
      public void cleanUp()
          {
          }
   }

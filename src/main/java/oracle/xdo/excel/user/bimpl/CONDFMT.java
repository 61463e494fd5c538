/*
 * Models one conditional-format record: a list of CF rules plus the individual cells they apply
 * to. The parsing constructor reads only the record's cell ranges and expands each into CellRefs;
 * rules are added with addCF. On write, the cells are sorted, joined into rectangles, and emitted
 * as a CONDFMT record with a bounding box and a range list, followed by each CF record. The copy
 * constructor shares the rules and starts with no cells.
 */
package oracle.xdo.excel.user.bimpl;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.util.Hex;
import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.CellRef;
import oracle.xdo.excel.user.ConditionalFormat;
import oracle.xdo.excel.user.biff.BIFFWriter;
import oracle.xdo.template.rtf.util.ObjectSorter;

/*-------------------------------------------------------------------------
 *
 * CONDFMT represents CONDFMT structure in Excel
 *
 *-----------------------------------------------------------------------*/
public class CONDFMT implements ConditionalFormat
{
  private Vector mCFs = new Vector();
  private Vector mCellRefs = new Vector();
  /**
   * The record has a 4-byte header (type, length) and 12 fixed bytes (rule count, flags, 8-byte
   * bounding box). The range count therefore sits at start+16. limit is the record end given by
   * the length field, capped at the array length.
   */
  public CONDFMT(byte[] data, int start, int end)
  {
    int pos = start+4+12;
    int limit = Math.min(data.length, start+4+LE.readUInt16(data, start+2));
    if(pos+2>limit)
    {
      return;
    }
    int num = LE.readUInt16(data, pos);
    // only ranges that lie within the record are read
    num = Math.min(num, (limit-pos-2)/8);
    for(int i=0; i<num; i++)
    {
      int rwFirst = LE.readUInt16(data, pos+2+i*8);
      int rwLast = LE.readUInt16(data, pos+4+i*8);
      int colFirst = LE.readUInt16(data, pos+6+i*8);
      int colLast = LE.readUInt16(data, pos+8+i*8);
      // BIFF8 sheets have at most 256 columns
      colLast = Math.min(colLast, 0x00FF);
      // Ranges are stored cell by cell. For example, rows 0-1 by columns 0-2 adds 6 CellRefs.
      for(int row = rwFirst; row<=rwLast; row++)
      {
        for(int col = colFirst; col<=colLast; col++)
        {
          CellRef ref = new CellRef(col, row);
          mCellRefs.addElement(ref);
        }
      }
    }
  }

  /**
   * The CF objects are shared with the original rather than copied, and the new format has no
   * cells.
   */
  public CONDFMT(CONDFMT org)
  {
    for(int i=0; i<org.mCFs.size(); i++)
    {
      CF cf = (CF)org.mCFs.elementAt(i);
      mCFs.addElement(cf);
    }
  }
  
  public Vector getCellRefs()
  {
    return mCellRefs;
  }
  
  public void addCF(CF cf)
  {
    mCFs.addElement(cf);
  }

  public void getCF(int cfNo)
  {
    mCFs.elementAt(cfNo);
  }

  public int getNumCFs()
  {
    return mCFs.size();
  }
  
  /**
   * The key is each rule's raw bytes in hex, followed by ';', in rule order. CFBlock uses this key
   * to merge formats whose rules are identical.
   */
  public String toString()
  {
    String str = "";
    for(int i=0; i<mCFs.size(); i++)
    {
      CF cf = (CF)mCFs.elementAt(i);
      str+=Hex.dump(cf.getData())+";";
    }
    
    return str;
  }

  public void addCellPosition(int colNo, int rowNo)
  {
      CellRef ref = new CellRef(colNo, rowNo);  
      mCellRefs.addElement(ref);
  }
  
  public void writeTo(BIFFWriter out) throws IOException
  {
    // A format with no cells is skipped entirely, which also keeps getCellRanges from running on
    // an empty list.
    if(mCellRefs.size()==0)
    {
      return;
    }
    CellRef firstRef = (CellRef)mCellRefs.elementAt(0);

    int minRowNo = firstRef.getRowNo();
    int minColNo = firstRef.getColNo();
    int maxRowNo = firstRef.getRowNo();
    int maxColNo = firstRef.getColNo();

    for(int i=1; i<mCellRefs.size(); i++)
    {
      CellRef ref = (CellRef)mCellRefs.elementAt(i);
      minRowNo = Math.min(minRowNo, ref.getRowNo());
      minColNo = Math.min(minColNo, ref.getColNo());
      maxRowNo = Math.max(maxRowNo, ref.getRowNo());
      maxColNo = Math.max(maxColNo, ref.getColNo());
    }

    Vector cellRanges = getCellRanges();

    int numCFs = mCFs.size();
    int numRanges = cellRanges.size();
    // 14 fixed bytes hold the rule count, flags, the 8-byte bounding box and the range count; each
    // range adds 8. For example, 2 ranges give size 30 and a 34-byte buffer.
    int size = 14+numRanges*8;

    byte[] data = new byte[4+size];

    LE.writeUInt16(0x01B0, data, 0); // CONDFMT record type
    LE.writeUInt16(size, data, 2); // record length
    LE.writeUInt16(numCFs, data, 4); // number of cf records
    LE.writeUInt16(0x0001, data, 6); // flags 1=always calculate the resultant cell colors 
    LE.writeUInt16(minRowNo, data, 8);
    LE.writeUInt16(maxRowNo, data, 10);
    LE.writeUInt16(minColNo, data, 12);
    LE.writeUInt16(maxColNo, data, 14);
    LE.writeUInt16(numRanges, data, 16);
    int pos = 18;
    for(int i=0; i<numRanges; i++)
    {
      CellRange range = (CellRange)cellRanges.elementAt(i);

      LE.writeUInt16(range.getFirstRowNo(), data, pos);
      pos+=2;
      LE.writeUInt16(range.getLastRowNo(), data, pos);
      pos+=2;
      LE.writeUInt16(range.getFirstColNo(), data, pos);
      pos+=2;
      LE.writeUInt16(range.getLastColNo(), data, pos);
      pos+=2;
    }
    out.write(data);
    for(int i=0; i<numCFs; i++)
    {
      CF cf = (CF)mCFs.elementAt(i);
      cf.writeTo(out);
    }
  }
  
  /**
   * Cells are sorted in place by column, then row, so each column's cells come top to bottom and
   * consecutive rows extend one vertical range. The ranges are then sorted by first row and
   * column, and side-by-side ranges covering the same rows are merged. For example, cells
   * (0,0),(0,1),(1,0),(1,1) give col 0 rows 0-1 and col 1 rows 0-1, which merge into cols 0-1,
   * rows 0-1.
   */
  private Vector getCellRanges()
  {
    Vector ranges = new Vector();
    ObjectSorter.sort(mCellRefs, new CellRefComparable());

    CellRef ref = (CellRef)mCellRefs.elementAt(0);

    if(ref==null)
    {
      return ranges;
    }

    CellRange range = new CellRange(null, ref.getColNo(), ref.getRowNo(),
                                    ref.getColNo(), ref.getRowNo());
    ranges.addElement(range);
    for(int i=1; i<mCellRefs.size(); i++)
    {
      ref = (CellRef)mCellRefs.elementAt(i);
      int col = ref.getColNo();
      int row = ref.getRowNo();
      if(col==range.getLastColNo() &&
         row == range.getLastRowNo()+1) // extend range 
      {
        range.setLastRowNo(row);
      }
      else
      {
        range = new CellRange(null, col,row,col,row);
        ranges.addElement(range);
      }
    }

    ObjectSorter.sort(ranges, new CellRangeComparable());
    
    // merge horizontally adjacent ranges spanning the same rows
    CellRange prevRange = (CellRange)ranges.elementAt(0);
    
    for(int i=1; i<ranges.size(); i++)
    {
      range = (CellRange)ranges.elementAt(i);

      // A range merges only with the range just before it in sorted order. After a merge, i is
      // decremented so the shifted next element is checked against the widened range.
      if(range.getFirstRowNo()==prevRange.getFirstRowNo() &&
        range.getLastRowNo()==prevRange.getLastRowNo() &&
        range.getFirstColNo()==prevRange.getLastColNo()+1)
      {
        prevRange.setLastColNo(range.getLastColNo());
        ranges.removeElementAt(i);
        i--;
      }
      else
      {
        prevRange = range;
      }
    }

    return ranges;
  }

  public void clearRanges()
  {
    // The rules are kept; only the cell list is replaced, ready for positions added through
    // CFBlock before the next write.
    mCellRefs = new Vector();
  }
}

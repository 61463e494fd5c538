/*
 * Reads one sheet substream from the workbook bytes and splits it into three parts: records kept
 * as read before the cell data, the cell data handed to a RowBlock, and the later records. From
 * the later records, merged ranges, conditional formats and hyperlinks become properties of cells.
 * prepareToWrite rebuilds the conditional format ranges from the cells. writeTo then emits the
 * BOF, a fresh INDEX, the kept records and the rows, and writes the three groups where their
 * marker objects stand. After a flush, the rows go to a temporary file and are copied from it on
 * write.
 */
package oracle.xdo.excel.user.bimpl;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.tmp.TmpFile;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.Row;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.biff.BIFFSheetWriter;
import oracle.xdo.excel.user.biff.BIFFWriter;
import oracle.xdo.excel.user.biff.BOUNDSHEET;
import oracle.xdo.excel.user.biff.GlobalBlock;
import oracle.xdo.excel.user.biff.HLINKBlock;
import oracle.xdo.excel.user.biff.RowBlock;
import oracle.xdo.excel.user.biff.UnknownBlock;

/**
 * A sheet substream of a BIFF8 workbook (BOF to EOF). The rows and cells (RowBlock), merged
 * cells, conditional formats and hyperlinks are kept as objects; the other records are written
 * back as read, with the INDEX record made again. A sheet that is not a worksheet is kept as read.
 */
public class BSheet implements Sheet
{
  /**
   * Marker objects placed in mPost where each group first appeared; writeTo compares them by
   * identity.
   */
  private static final Integer MERGEDCELLS = new Integer(1);
  private static final Integer CONDFMTS = new Integer(2);
  private static final Integer HLINKS = new Integer(3);

  /** The records that belong to the row block. */
  private static final int[] ROW_RECORDS = { 0x0055, 0x007D, 0x0200, 0x0208, 0x0201, 0x00BE, 0x0203,
    0x027E, 0x00BD, 0x00FD, 0x0205, 0x0006, 0x04BC, 0x0207, 0x00D7, 0x0221, 0x0236 };

  private BOUNDSHEET mBOUNDSHEET;
  private GlobalBlock mGlobal;
  private byte[] mBOF;
  private boolean mIsWorksheet = true;
  private Vector mPre = new Vector(); // records between BOF and the row block
  private Vector mPost = new Vector(); // records after the row block (EOF excluded), and markers
  private RowBlock mRowBlock;
  private CFBlock mCFBlock = new CFBlock();
  private Hashtable mLocalCFs = new Hashtable(); // CONDFMT of a cell -> the one of this sheet
  private HLINKBlock mHLINKBlock = new HLINKBlock();
  /**
   * Replaced from the DEFAULTROWHEIGHT record when parse finds one.
   */
  private float mDefaultRowHeight = 12.75f;
  private boolean mProtected = false;
  /**
   * Set by the first flush and cleared by writeTo; while it is set, the rows are written from its
   * file.
   */
  private BIFFSheetWriter mSheetWriter = null;

  /** A new, empty worksheet. */
  public BSheet(BOUNDSHEET bs, GlobalBlock global)
  {
    mBOUNDSHEET = bs;
    mGlobal = global;
    // The whole record with its header; the word at byte 6, 0x0010, is the value parse takes as a
    // worksheet.
    mBOF = new byte[] { 0x09, 0x08, 0x10, 0x00, 0x00, 0x06, 0x10, 0x00, (byte)0xBB, 0x0D,
                        (byte)0xCC, 0x07, 0, 0, 0, 0, 0x06, 0, 0, 0 };
    mRowBlock = new RowBlock(global, this);
    // WINDOW2: grid lines, headers, zero values, automatic grid color, outline symbols
    byte[] w = new byte[22];
    LE.writeUInt16(0x023E, w, 0);
    LE.writeUInt16(18, w, 2);
    LE.writeUInt16(0x00B6, w, 4);
    LE.writeUInt16(0x0040, w, 10);
    // UnknownBlock takes the index of the last byte, inclusive, just as parse passes it.
    mPost.addElement(new UnknownBlock(w, 0, w.length - 1));
  }

  /** A copy of src's layout (not its cells). */
  public BSheet(BSheet src, BOUNDSHEET bs, GlobalBlock global)
  {
    mBOUNDSHEET = bs;
    mGlobal = global;
    // The array and the other UnknownBlock objects in mPre and mPost are shared with src, not
    // copied.
    mBOF = src.mBOF;
    mIsWorksheet = src.mIsWorksheet;
    mPre = new Vector(src.mPre);
    mDefaultRowHeight = src.mDefaultRowHeight;
    mProtected = src.mProtected;
    mRowBlock = src.mRowBlock.clone(global, this);
    for (int i = 0; i < src.mPost.size(); i++)
    {
      Object o = src.mPost.elementAt(i);
      if (o instanceof UnknownBlock && ((UnknownBlock)o).getType() == 0x023E)
      {
        // the copy is not selected with the sheet it was copied from
        byte[] w = ((UnknownBlock)o).getBytes();
        LE.writeUInt16(LE.readUInt16(w, 4) & ~0x0600, w, 4);
        o = new UnknownBlock(w, 0, w.length - 1);
      }
      mPost.addElement(o);
    }
  }

  private static boolean isRowRecord(int type)
  {
    for (int i = 0; i < ROW_RECORDS.length; i++)
      if (ROW_RECORDS[i] == type)
        return true;
    return false;
  }

  public void parse()
  {
    byte[] data = mGlobal.getData();
    int pos = mBOUNDSHEET.getPosition();
    Vector recs = new Vector(); // int[] {type, pos, size}
    // Reads records from the BOUNDSHEET offset until EOF or until a record would run past the
    // data; EOF itself is not kept.
    while (pos + 4 <= data.length)
    {
      int type = LE.readUInt16(data, pos);
      int size = LE.readUInt16(data, pos + 2);
      if (pos + 4 + size > data.length || type == 0x000A)
        break;
      recs.addElement(new int[] { type, pos, size });
      pos += 4 + size;
    }
    if (recs.size() == 0)
      return;
    int[] bof = (int[])recs.elementAt(0);
    mBOF = new byte[4 + bof[2]];
    System.arraycopy(data, bof[1], mBOF, 0, mBOF.length);
    mIsWorksheet = LE.readUInt16(data, bof[1] + 6) == 0x0010;
    mRowBlock = new RowBlock(mGlobal, this);
    // Drops whatever the constructor put in mPost, so that only records read here follow the rows.
    mPost.removeAllElements();

    // With no row record, or for a sheet that is not a worksheet, first stays at recs.size() and
    // last one below it, so every record after the BOF goes to mPre. Example: BOF, A, ROW, CELL,
    // B, with ROW and CELL in the list, gives first 2 and last 3; A goes to mPre, ROW and CELL to
    // the RowBlock, and B to the later records.
    int first = recs.size();
    int last = recs.size() - 1;
    if (mIsWorksheet)
    {
      for (int i = 1; i < recs.size(); i++)
      {
        if (isRowRecord(((int[])recs.elementAt(i))[0]))
        {
          first = Math.min(first, i);
          last = i;
        }
      }
      if (first == recs.size())
        last = first - 1;
    }
    for (int i = 1; i < first; i++)
    {
      int[] r = (int[])recs.elementAt(i);
      // Only a worksheet's INDEX is dropped, because writeTo makes a new one only for worksheets.
      if (r[0] == 0x020B && mIsWorksheet) // INDEX: made again
        continue;
      if (r[0] == 0x0225 && r[2] >= 4) // DEFAULTROWHEIGHT
        mDefaultRowHeight = LE.readUInt16(data, r[1] + 6) / 20.0f;
      if (r[0] == 0x0012 && r[2] >= 2) // PROTECT
        mProtected = LE.readUInt16(data, r[1] + 4) != 0;
      // The record is kept even when a value was read from it.
      mPre.addElement(new UnknownBlock(data, r[1], r[1] + 3 + r[2]));
    }
    if (first <= last)
    {
      int[] r = (int[])recs.elementAt(last);
      // The RowBlock gets the start of the first row record and the offset just past the last one.
      mRowBlock = new RowBlock(data, ((int[])recs.elementAt(first))[1], r[1] + 4 + r[2], mGlobal, this);
    }

    // CF records join the latest CONDFMT before them and tooltips join the latest HLINK; without
    // one, they are dropped.
    CONDFMT cf = null;
    Vector cfs = new Vector();
    BHyperlink link = null;
    for (int i = last + 1; i < recs.size(); i++)
    {
      int[] r = (int[])recs.elementAt(i);
      int d = r[1] + 4;
      switch (r[0])
      {
      case 0x00E5: // MERGEDCELLS
        mark(MERGEDCELLS);
        // Bounded by both the count and the record size: range j needs 10 + 8j bytes, so a 26-byte
        // record holds at most 3 ranges.
        for (int j = 0; j < LE.readUInt16(data, d) && 10 + 8 * j <= r[2]; j++)
        {
          // Only the top-left cell of each range gets the spans, and it is created if missing;
          // rows 2 to 4 give a row span of 3.
          int r1 = LE.readUInt16(data, d + 2 + 8 * j);
          int c1 = LE.readUInt16(data, d + 6 + 8 * j);
          BCell c = (BCell)createRow(r1).createCell(c1);
          c.setRowSpan(LE.readUInt16(data, d + 4 + 8 * j) - r1 + 1);
          c.setColumnSpan(LE.readUInt16(data, d + 8 + 8 * j) - c1 + 1);
        }
        break;
      case 0x01B0: // CONDFMT
        mark(CONDFMTS);
        cf = new CONDFMT(data, r[1], r[1] + 4 + r[2]);
        cfs.addElement(cf);
        break;
      case 0x01B1: // CF
        if (cf != null)
          cf.addCF(new CF(data, r[1], r[1] + 4 + r[2]));
        break;
      case 0x01B8: // HLINK
        mark(HLINKS);
        if (r[2] >= 8)
        {
          // The link is put only on the cell at its first row and first column.
          link = new BHyperlink(data, d, r[2]);
          BRow row = (BRow)createRow(LE.readUInt16(data, d));
          ((BCell)row.createCell(LE.readUInt16(data, d + 4))).setHyperlink(link);
        }
        break;
      case 0x0800: // HLINKTOOLTIP
        if (link != null)
          link.addTooltip(data, r[1], r[1] + 4 + r[2]);
        break;
      default:
        mPost.addElement(new UnknownBlock(data, r[1], r[1] + 3 + r[2]));
      }
    }
    // the cells of each conditional format refer to it
    for (int i = 0; i < cfs.size(); i++)
    {
      CONDFMT f = (CONDFMT)cfs.elementAt(i);
      mCFBlock.addCONDFMT(f);
      Vector refs = f.getCellRefs();
      for (int j = 0; j < refs.size(); j++)
      {
        oracle.xdo.excel.user.CellRef ref = (oracle.xdo.excel.user.CellRef)refs.elementAt(j);
        // No cell is created for a reference, so a position with no cell does not get the format
        // on the cell side.
        BRow row = mRowBlock.getRow(ref.getRowNo());
        Cell c = row == null ? null : row.getCell(ref.getColNo());
        if (c != null)
          c.setConditionalFormat(f);
      }
    }
  }

  private void mark(Integer marker)
  {
    // Only the first occurrence fixes where the group is written.
    if (!mPost.contains(marker))
      mPost.addElement(marker);
  }

  GlobalBlock getGlobal()
  {
    return mGlobal;
  }

  public RowBlock getRowBlock()
  {
    return mRowBlock;
  }

  public HLINKBlock getHyperlinkBlock()
  {
    return mHLINKBlock;
  }

  public float getDefaultRowHeight()
  {
    return mDefaultRowHeight;
  }

  /** Collects the strings, hyperlinks and conditional format ranges of the cells. */
  public void prepareToWrite()
  {
    if (!mIsWorksheet)
      return;
    if (mSheetWriter != null)
    {
      mRowBlock.flushAll();
      return;
    }
    // Ranges are rebuilt from scratch, so the output follows the cells' current formats.
    mCFBlock.clearRanges();
    for (Enumeration e = mLocalCFs.elements(); e.hasMoreElements();)
      ((CONDFMT)e.nextElement()).clearRanges();
    for (int r = 0; r <= mRowBlock.getLastRowNo(); r++)
    {
      BRow row = mRowBlock.getRow(r);
      for (int c = 0; row != null && c <= row.getLastColumnNo(); c++)
      {
        Cell cell = row.getCell(c);
        if (cell == null || cell.getConditionalFormat() == null)
          continue;
        // a format taken from a cell of another sheet gets ranges of its own on this sheet
        CONDFMT cf = (CONDFMT)cell.getConditionalFormat();
        // Every format found, including ones read with this sheet, maps to one copy kept across
        // calls, and the copy gets the positions.
        CONDFMT local = (CONDFMT)mLocalCFs.get(cf);
        if (local == null)
        {
          local = new CONDFMT(cf);
          mLocalCFs.put(cf, local);
        }
        mCFBlock.addCellPosition(mCFBlock.getCFNo(local), c, r);
      }
    }
    mRowBlock.prepareToWrite();
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    mBOUNDSHEET.setPosition(out);
    out.write(mBOF);
    if (!mIsWorksheet)
    {
      for (int i = 0; i < mPre.size(); i++)
        ((UnknownBlock)mPre.elementAt(i)).writeTo(out);
      out.writeRecord(0x000A, new byte[0]);
      return;
    }
    // The DBCELL count comes from the file writer after a flush and from the row block otherwise;
    // the INDEX is begun before the kept records and ended after EOF.
    out.startINDEX(mSheetWriter != null ? mSheetWriter.getDBCELLCount() : mRowBlock.getNumDBCELL());
    for (int i = 0; i < mPre.size(); i++)
      ((UnknownBlock)mPre.elementAt(i)).writeTo(out);
    if (mSheetWriter != null)
    {
      mSheetWriter.copyTo(out);
      // Cleared so that a later flush starts a new temporary file.
      mSheetWriter = null;
    }
    else
      mRowBlock.writeTo(out);
    // Groups never seen while reading, as on a new sheet, go at the end of the later records.
    if (!mPost.contains(MERGEDCELLS))
      mPost.addElement(MERGEDCELLS);
    if (!mPost.contains(CONDFMTS))
      mPost.addElement(CONDFMTS);
    if (!mPost.contains(HLINKS))
      mPost.addElement(HLINKS);
    for (int i = 0; i < mPost.size(); i++)
    {
      Object o = mPost.elementAt(i);
      if (o == MERGEDCELLS)
        writeMergedCells(out);
      else if (o == CONDFMTS)
        mCFBlock.writeTo(out);
      else if (o == HLINKS)
        mHLINKBlock.writeTo(out);
      else
        ((UnknownBlock)o).writeTo(out);
    }
    out.writeRecord(0x000A, new byte[0]);
    out.endINDEX();
  }

  private void writeMergedCells(BIFFWriter out) throws IOException
  {
    Vector ranges = new Vector();
    // Each range is {first row, last row, first column, last column}, the layout parse reads.
    for (int r = 0; r <= mRowBlock.getLastRowNo(); r++)
    {
      BRow row = mRowBlock.getRow(r);
      for (int c = 0; row != null && c <= row.getLastColumnNo(); c++)
      {
        Cell cell = row.getCell(c);
        if (cell != null && (cell.getColumnSpan() > 1 || cell.getRowSpan() > 1))
          ranges.addElement(new int[] { r, r + cell.getRowSpan() - 1, c, c + cell.getColumnSpan() - 1 });
      }
    }
    // at most 1026 ranges in one record
    for (int i = 0; i < ranges.size(); i += 1026)
    {
      // 2100 ranges give records of 1026, 1026 and 48 ranges; a full record is 2 + 8 × 1026 = 8210
      // bytes.
      int n = Math.min(1026, ranges.size() - i);
      byte[] d = new byte[2 + 8 * n];
      LE.writeUInt16(n, d, 0);
      for (int j = 0; j < n; j++)
      {
        int[] g = (int[])ranges.elementAt(i + j);
        for (int k = 0; k < 4; k++)
          LE.writeUInt16(g[k], d, 2 + 8 * j + 2 * k);
      }
      out.writeRecord(0x00E5, d);
    }
  }

  public void deleteRow(int rowNo)
  {
    mRowBlock.deleteRow(rowNo);
  }

  public void deleteRows(int startRowNo, int endRowNo)
  {
    // Both ends are inclusive; nothing happens when endRowNo is below startRowNo.
    for (int i = startRowNo; i <= endRowNo; i++)
      mRowBlock.deleteRow(i);
  }

  public Row createRow(int rowNo)
  {
    // An existing row is returned as is.
    BRow r = mRowBlock.getRow(rowNo);
    if (r == null)
    {
      r = new BRow(this);
      mRowBlock.setRow(rowNo, r);
    }
    return r;
  }

  public void close()
  {
  }

  public int getFirstRowNo()
  {
    return mRowBlock.getFirstRowNo();
  }

  public int getLastRowNo()
  {
    return mRowBlock.getLastRowNo();
  }

  public Row getRow(int rowNo)
  {
    // A negative number gives null without asking the row block.
    return rowNo < 0 ? null : mRowBlock.getRow(rowNo);
  }

  public String getSheetName()
  {
    return mBOUNDSHEET.getName();
  }

  public void setSheetName(String sheetName)
  {
    mBOUNDSHEET.setName(sheetName);
  }

  public int getSheetNo()
  {
    // -1 when the sheet is not in the workbook's list.
    return mGlobal.getSheets().indexOf(this);
  }

  public int getHiddenState()
  {
    return mBOUNDSHEET.getState();
  }

  public void setHiddenState(int state)
  {
    mBOUNDSHEET.setState(state);
  }

  public boolean isProtected()
  {
    return mProtected;
  }

  public int getColumnWidth(int colNo)
  {
    return mRowBlock.getColInfo().getColumnWidth(colNo);
  }

  public void setColumnWidth(int colNo, int width)
  {
    mRowBlock.getColInfo().setColumnWidth(colNo, width);
  }

  /**
   * Writes the rows up to endRowNo to a file of this sheet's own; from the first flush on, the
   * sheet's rows and cells are written from there.
   */
  public void flush(int endRowNo)
  {
    try
    {
      if (mSheetWriter == null)
      {
        // Created once, in the temporary directory set in the workbook's properties.
        File tmp = TmpFile.createTmpFile("xdo", ".tmp", mGlobal.getProps().mSystemTempDir);
        mSheetWriter = new BIFFSheetWriter(tmp);
        // The row block is switched to the writer before its first flush.
        mRowBlock.initScalable(mSheetWriter);
      }
      mRowBlock.flush(endRowNo);
    }
    catch (IOException e)
    {
      // The error is only logged; the caller sees no exception.
      Logger.log(e);
    }
  }
}

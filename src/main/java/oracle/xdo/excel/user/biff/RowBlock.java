/*
 * Reads a worksheet's cell-table records from a BIFF byte range into a sparse vector of BRow
 * objects holding BCell values, and writes the rows back as ROW, cell and DBCELL records. Parsing
 * makes two passes: the first collects SHAREDFMLA records so that FORMULA records in the second
 * pass can be converted. For normal output, prepareToWrite must run before writeTo, because it
 * registers strings and hyperlinks and computes DIMENSIONS. In scalable mode, initScalable writes
 * the header records once, and then flush and flushAll write rows in 32-row groups and clear them
 * from memory. While a row is written, mRK and mBLANK hold pending runs of adjacent cells that are
 * merged into one record.
 */
package oracle.xdo.excel.user.biff;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;
import oracle.xdo.common.util.Hex;
import oracle.xdo.excel.common.AutoExpandVector;
import oracle.xdo.excel.user.Cell;
import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.NumberFormat;
import oracle.xdo.excel.user.bimpl.BCell;
import oracle.xdo.excel.user.bimpl.BFormula;
import oracle.xdo.excel.user.bimpl.BHyperlink;
import oracle.xdo.excel.user.bimpl.BRow;
import oracle.xdo.excel.user.bimpl.BSheet;
import oracle.xdo.excel.user.bimpl.BStyle;

/**
 * シートの行とセルのレコードを保持し、BIFF形式で読み込み・書き出しを行う。
 */
public class RowBlock extends BIFFBlock {
    public final static String RCS_ID = "$Header: xdo/src/oracle/xdo/excel/user/biff/RowBlock.java /st_bipublisher_dv5/2 2018/03/13 20:00:27 devuser Exp $";
    /**
     * Holds the default column width and the COLINFO records; it is written ahead of every other
     * record this block emits.
     */
    protected ColInfoBlock mColInfo = new ColInfoBlock();
    /**
     * Records of type 0x90 found while parsing are kept here verbatim and written back right after
     * the column info.
     */
    protected Vector mBlocks = new Vector();
    /**
     * Indexed by row number; a null slot means no row exists there, and setAt grows the vector as
     * needed.
     */
    protected AutoExpandVector mRows = new AutoExpandVector();
    /**
     * Pending run of consecutive RK-encodable numeric cells in the current row; writeMULRK writes
     * it and resets it to null.
     */
    protected RK mRK = null;
    /**
     * Pending run of consecutive blank cells in the current row; writeMULBLANK writes it and
     * resets it to null.
     */
    protected BLANK mBLANK = null;
    GlobalBlock mGlobal;
    SST mSST;
    BSheet mSheet;
    /**
     * Row and column extent of the written cells, filled by prepareToWrite or, across flushes, by
     * prepareToWriteScalable and the scalable writer.
     */
    DIMENSIONS mDIMENSIONS = new DIMENSIONS();
    /**
     * Filled by the first parse pass so that the second pass can expand formulas that belong to a
     * shared formula.
     */
    SharedFormulas mSharedFormulas = new SharedFormulas();
    /**
     * Once initScalable sets this, prepareToWrite and writeTo do nothing and all output goes
     * through flush and flushAll.
     */
    private boolean mIsScalable = false;
    private BIFFSheetWriter mBIFFSheetWriter = null;

    /**
     * パースします
     */
    public RowBlock(byte[] data, int start, int end, GlobalBlock global,
                    BSheet sheet) {
        // The record range is [start, end) within data; parse reads records starting at start.
        mData = data;
        mStart = start;
        mEnd = end;
        mGlobal = global;
        mSheet = sheet;
        mSST = global.getSST();

        // mSST must be assigned before this call, because LABELSST records look up their strings
        // during parsing.
        parse();
    }

    /**
     * 作成します
     */
    public RowBlock(GlobalBlock global, BSheet sheet) {
        mGlobal = global;
        mSheet = sheet;
        mSST = global.getSST();
    }

    /**
     * Writes column info and the kept records immediately. It then records the DIMENSIONS position
     * and writes an empty DIMENSIONS record; flush and flushAll later hand the real extent to the
     * writer through setDIMENSIONS.
     */
    public void initScalable(BIFFSheetWriter out) throws IOException {
        mBIFFSheetWriter = out;
        mIsScalable = true;

        out.setDEFCOLWIDTHPosition();
        mColInfo.writeTo(out);
        for (int i = 0; i < mBlocks.size(); i++) {
            BIFFBlock b = (BIFFBlock) mBlocks.elementAt(i);
            b.writeTo(out);
        }
        out.setDIMENSIONSPosition();
        DIMENSIONS dimensions = new DIMENSIONS();
        dimensions.writeTo(out);
    }

    /**
     * Only the column info is copied; rows, cells and the kept records are not carried into the
     * new block.
     */
    public RowBlock clone(GlobalBlock global, BSheet sheet) {
        RowBlock rb = new RowBlock(global, sheet);
        rb.mColInfo = (ColInfoBlock) mColInfo.clone();
        return rb;
    }

    /**
     * Logs and returns null; only clone(GlobalBlock, BSheet) produces a copy.
     */
    public Object clone() {
        Logger.log("RowBlock.clone() not implemented.", Logger.STATEMENT);
        return null;
    }

    private void parse() {
        BFormula prevFormula = null;

        int pos;
        int type;
        int size;

        // 共有式を先に読み込む
        for (pos = mStart; pos < mEnd && pos + 4 <= mData.length;
             pos += (size + 4)) {
            // Each record is a 2-byte type and a 2-byte body length, followed by the body, so pos
            // advances by size + 4. For example, a record at 100 with size 10 puts the next record
            // at 114.
            type = LE.readUInt16(mData, pos);
            size = LE.readUInt16(mData, pos + 2);
            // Stops quietly when a body would run past the array; the second pass logs the same
            // condition.
            if (pos + 4 + size > mData.length) {
                break;
            }
            switch (type) {
            case 0x04BC: // SHAREDFMLA
                mSharedFormulas.add(mData, pos + 4, size);
                break;
            }
        }
        
        // Second pass over the same range; SHAREDFMLA is skipped here because the first pass
        // already stored it.
        for (pos = mStart; pos < mEnd && pos + 4 <= mData.length;
             pos += (size + 4)) {
            type = LE.readUInt16(mData, pos);
            size = LE.readUInt16(mData, pos + 2);
            if (pos + 4 + size > mData.length) {
                Logger.log("Record exceeds data: record type=" + Hex.hex(type),
                           Logger.ERROR);
                break;
            }

            switch (type) {
            case 0x0055: // DEFCOLWIDTH
                mColInfo.setDEFCOLWIDTH(mData, pos + 4);
                break;
            case 0x007D: // COLINFO
                mColInfo.addCOLINFO(mData, pos + 4);
                break;
            case 0x0208: // ROW
                addROW(pos + 4, size);
                break;
            case 0x0201: // BLANK
                addBLANK(pos + 4, size);
                break;
            case 0x00BE: // MULBLANK
                addMULBLANK(pos + 4, size);
                break;
            case 0x0203: // NUMBER
                addNUMBER(pos + 4, size);
                break;
            case 0x027E: // RK
                addRK(pos + 4, size);
                break;
            case 0x00BD: // MULRK
                addMULRK(pos + 4, size);
                break;
            case 0x00FD: // LABELSST
                addLABELSST(pos + 4, size);
                break;
            case 0x0205: // BOOLERR
                addBOOLERR(pos + 4, size);
                break;
            case 0x0006: // FORMULA
                // The returned formula is kept so that a following STRING record can attach its
                // cached text result; it is null if the FORMULA record was dropped.
                prevFormula = addFORMULA(pos + 4, size);
                break;
            // Records of types 0x0200, 0x0221 and 0x0236, and DBCELL records, are discarded;
            // writeRowAndCellRecords builds new DBCELL records on output.
            case 0x0200:
                break;
            case 0x0221:
                break;
            case 0x04BC: // SHAREDFMLA
                break;
            case 0x0207: // STRING
                addSTRING(pos + 4, size, prevFormula);
                break;
            case 0x00D7: // DBCELL
                break;
            case 0x0236:
                break;
            case 0x90:
                // The record is kept whole, header included, spanning pos to pos + size + 3.
                UnknownBlock b = new UnknownBlock(mData, pos, pos + size + 3);
                mBlocks.addElement(b);
                break;
            default:
                // Unrecognized types are logged and skipped, and the loop continues with the next
                // record.
                Logger.log("Unknown record!!: record type=" + Hex.hex(type),
                           Logger.ERROR);
            }
        }
    }

    private void addROW(int datapos, int size) {
        // Bodies shorter than 14 bytes are ignored. Row number is at offset 0, height at offset 6
        // and flags at offset 12.
        if (size < 14) {
            return;
        }
        int rowno = LE.readUInt16(mData, datapos);
        int height = LE.readUInt16(mData, datapos + 6);
        int flags = LE.readUInt16(mData, datapos + 12);
        boolean isHidden = false;
        if ((flags & 0x0020) == 0x0020) {
            isHidden = true;
        }

        float h;
        // The height is stored in twentieths of a point. For example, 0x012C = 300 gives 15.0; if
        // bit 0x8000 is set, the sheet default is used instead.
        if ((height & 0x8000) != 0) { // use default
            h = mSheet.getDefaultRowHeight();
        } else {
            h = (float) (height & 0x7fff) / 20.0f;
        }

        BRow r = new BRow(mSheet);
        r.setHeight(h);
        r.setHide(isHidden);
        // A later ROW record with the same number replaces the earlier row and any cells already
        // attached to it.
        mRows.setAt(rowno, r);
    }

    private void addBLANK(int datapos, int size) {
        if (size < 6) {
            return;
        }
        int row = LE.readUInt16(mData, datapos + 0);
        int col = LE.readUInt16(mData, datapos + 2);
        int xf = LE.readUInt16(mData, datapos + 4);

        // Cells are attached only to rows already created by a ROW record; a cell record for a row
        // not yet seen is dropped.
        BRow r = (BRow) mRows.elementAt(row);
        if (r == null) {
            return;
        }
        BCell c = (BCell) r.createCell(col);
        c.setXFNo(xf);
        // Type 3 is the blank type, as getCellType names it.
        c.setType(3);
    }

    private void addBOOLERR(int datapos, int size) {
        if (size < 8) {
            return;
        }
        int row = LE.readUInt16(mData, datapos + 0);
        int col = LE.readUInt16(mData, datapos + 2);
        int xf = LE.readUInt16(mData, datapos + 4);
        int val = LE.readUInt8(mData, datapos + 6);
        int type = LE.readUInt8(mData, datapos + 7);

        BRow r = (BRow) mRows.elementAt(row);
        if (r == null) {
            return;
        }
        BCell c = (BCell) r.createCell(col);
        c.setXFNo(xf);
        // The type byte selects boolean or error; any boolean value other than VAL_FALSE is read
        // as true.
        if (type == BOOLERR.TYPE_BOOLEAN) {
            if (val == BOOLERR.VAL_FALSE) {
                c.setBooleanValue(false);
            } else {
                c.setBooleanValue(true);
            }
        } else {
            c.setErrorValue(val);
        }
    }

    private void addSTRING(int datapos, int size, BFormula prevFormula) {
        // A STRING record with no usable preceding FORMULA is ignored.
        if (prevFormula == null) {
            return;
        }
        BIFFString str = new BIFFString(mData, datapos, 16);
        prevFormula.setResultString(str.toString());
    }

    private BFormula addFORMULA(int datapos, int size) {
        // Body layout: row, column and xf at offsets 0, 2 and 4; an 8-byte cached result at 6;
        // flags at 14; and the parsed expression from offset 20 to the end.
        if (size < 20) {
            return null;
        }
        int row = LE.readUInt16(mData, datapos + 0);
        int col = LE.readUInt16(mData, datapos + 2);
        int xf = LE.readUInt16(mData, datapos + 4);
        int flags = LE.readUInt16(mData, datapos + 14);

        BFormula f = new BFormula();
        f.setParsedExpression(mData, datapos + 20, size - 20);
        f.setResultBytes(mData, datapos + 6, 8);
        f.setOptionFlags(flags);

        // 共有された式は以下の方法で外部関連形式に変換する
        if (f.isPartOfSharedFormula()) {
            // Conversion happens before the row check and uses the shared formulas stored by the
            // first pass.
            mSharedFormulas.convertFormula(f, row, col);
        }

        BRow r = (BRow) mRows.elementAt(row);
        if (r == null) {
            // Returning null here also causes a following STRING record to be ignored.
            return null;
        }
        BCell c = (BCell) r.createCell(col);
        c.setXFNo(xf);
        c.setFormula(f);

        return f;
    }

    private void addLABELSST(int datapos, int size) {
        if (size < 10) {
            return;
        }
        int row = LE.readUInt16(mData, datapos + 0);
        int col = LE.readUInt16(mData, datapos + 2);
        int xf = LE.readUInt16(mData, datapos + 4);
        // The unsigned 32-bit index is cast to int, so indexes of 2^31 and above become negative
        // and the record is skipped.
        int sst = (int) (LE.readUInt32(mData, datapos + 6));
        if (sst < 0) {
            return;
        }

        BRow r = (BRow) mRows.elementAt(row);
        if (r == null) {
            return;
        }
        BCell c = (BCell) r.createCell(col);
        c.setXFNo(xf);
        c.setStringValue(mSST.getString(sst));
    }

    private void addRK(int datapos, int size) {
        if (size < 10) {
            return;
        }
        int row = LE.readUInt16(mData, datapos + 0);
        int col = LE.readUInt16(mData, datapos + 2);
        int xf = LE.readUInt16(mData, datapos + 4);
        // The 4-byte RK value at offset 6 is decoded to a double.
        double val = RK.decode(mData, datapos + 6);

        BRow r = (BRow) mRows.elementAt(row);
        if (r == null) {
            return;
        }
        BCell c = (BCell) r.createCell(col);
        c.setNumericValue(val);
        c.setXFNo(xf);
        // Type 6 marks a numeric cell whose style looks like a date or time; writeCELL writes it
        // exactly like type 0.
        if (isDateTime(xf)) {
            c.setType(6);
        }
    }

    private void addMULRK(int datapos, int size) {
        if (size < 6) {
            return;
        }
        int row = LE.readUInt16(mData, datapos + 0);
        int firstCol = LE.readUInt16(mData, datapos + 2);
        // Body: row, first column, then one 6-byte entry per cell (2-byte xf plus 4-byte RK), then
        // a 2-byte last column. So size 18 gives (18 − 6) / 6 = 2 cells, at firstCol and firstCol
        // + 1.
        int num = (size - 6) / 6;

        BRow r = (BRow) mRows.elementAt(row);
        if (r == null) {
            return;
        }
        for (int i = 0; i < num; i++) {
            // Entry i starts at datapos + 4 + 6i, with its xf first and its RK value 2 bytes
            // later.
            int xf = LE.readUInt16(mData, datapos + 4 + i * 6);
            double val = RK.decode(mData, datapos + 4 + i * 6 + 2);

            BCell c = (BCell) r.createCell(firstCol + i);
            c.setNumericValue(val);
            c.setXFNo(xf);

            if (isDateTime(xf)) {
                c.setType(6);
            }
        }
    }

    /**
     * Decides whether a numeric cell with this xf counts as a date or time. With no explicit
     * NumberFormat, only the built-in format numbers in the three listed ranges count.
     */
    private boolean isDateTime(int xf) {
        BStyle s = mGlobal.getStyle(xf);
        NumberFormat nf = s.getNumberFormat();
        if (nf == null) {
            int formatNo = s.getNumberFormatNo();
            if (((14 <= formatNo) && (formatNo <= 22)) ||
                ((27 <= formatNo) && (formatNo <= 36)) ||
                ((50 <= formatNo) && (formatNo <= 58))) {
                return true;
            }
        } else {
            // With an explicit format, a substring test is used: "m", "h", "yy", "ge" or "ss"
            // anywhere means date or time, and so does "d" unless "Red" also appears. For example,
            // "yyyy/mm/dd" gives true, "0.00" gives false, and "[Red]0.00" gives false.
            String formatStr = nf.getFormatString();
            if (formatStr.indexOf("m") != -1 ||
                (formatStr.indexOf("d") != -1 && formatStr.indexOf("Red") == -1) ||
                formatStr.indexOf("yy") != -1 ||
                formatStr.indexOf("ge") != -1 ||
                formatStr.indexOf("h") != -1 ||
                formatStr.indexOf("mm") != -1 ||
                formatStr.indexOf("ss") != -1) {
                return true;
            }
        }
        return false;
    }

    private void addMULBLANK(int datapos, int size) {
        if (size < 6) {
            return;
        }
        int row = LE.readUInt16(mData, datapos + 0);
        int firstCol = LE.readUInt16(mData, datapos + 2);
        // Body: row, first column, one 2-byte xf per cell, then a 2-byte last column. So size 10
        // gives (10 − 6) / 2 = 2 blank cells.
        int num = (size - 6) / 2;

        BRow r = (BRow) mRows.elementAt(row);
        if (r == null) {
            return;
        }
        for (int i = 0; i < num; i++) {
            int xf = LE.readUInt16(mData, datapos + 4 + i * 2);
            BCell c = (BCell) r.createCell(firstCol + i);
            c.setXFNo(xf);
            c.setType(3);
        }
    }

    private void addNUMBER(int datapos, int size) {
        if (size < 14) {
            return;
        }
        int row = LE.readUInt16(mData, datapos + 0);
        int col = LE.readUInt16(mData, datapos + 2);
        int xf = LE.readUInt16(mData, datapos + 4);
        // The 8-byte double at offset 6 is decoded; bodies shorter than 14 bytes are ignored.
        double val = NUMBER.decode(mData, datapos + 6);

        BRow r = (BRow) mRows.elementAt(row);
        if (r == null) {
            return;
        }
        BCell c = (BCell) r.createCell(col);
        c.setNumericValue(val);
        c.setXFNo(xf);
        if (isDateTime(xf)) {
            c.setType(6);
        }
    }

    /**
     * Returns null both beyond the vector's size and for a gap inside it.
     */
    public BRow getRow(int rowNo) {
        int numRows = mRows.size();
        if (rowNo >= numRows) {
            return null;
        }
        return (BRow) mRows.elementAt(rowNo);
    }

    /**
     * Linear search comparing with equals over non-null rows; returns -1 when no row matches.
     */
    public int getRowNo(BRow row) {
        int numRows = mRows.size();
        for (int i = 0; i < numRows; i++) {
            BRow r = (BRow) mRows.elementAt(i);
            if (r != null) {
                if (r.equals(row)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void setRow(int rowNo, BRow r) {
        mRows.setAt(rowNo, r);
    }

    /**
     * Leaves a null slot and does not shift later rows up; a row number at or past the size is
     * ignored.
     */
    public void deleteRow(int rowNo) {
        int numRows = mRows.size();
        if (rowNo >= numRows) {
            return;
        }
        mRows.setElementAt(null, rowNo);
    }

    public ColInfoBlock getColInfo() {
        return mColInfo;
    }

    /**
     *　ハイパーリンクとUniqueな文字列を集める
     */
    public void prepareToWrite() {
        HLINKBlock hlinkBlock = mSheet.getHyperlinkBlock();
        // In scalable mode, this preparation happens row by row in prepareToWriteScalable instead.
        if (mIsScalable)
            return;

        // A fresh DIMENSIONS on every call, so a second call recomputes the extent from scratch.
        mDIMENSIONS = new DIMENSIONS();
        int firstColNo = Integer.MAX_VALUE;
        int nextColNo = 0;

        mRows.shrink();
        int numRows = mRows.size();
        for (int rowNo = 0; rowNo < numRows; rowNo++) {
            BRow r = (BRow) mRows.elementAt(rowNo);
            if (r != null) {
                int first = r.getFirstColumnNo();
                int last = r.getLastColumnNo();
                if (first >= 0 && last >= 0) {
                    for (int colNo = first; colNo <= last; colNo++) {
                        Cell c = r.getCell(colNo);
                        if (c != null) {

                            BHyperlink link = ((BCell) c).getHyperlink();
                            // The hyperlink's source becomes this single cell, and a string cell's
                            // text becomes its description.
                            if (link != null) {
                                CellRange range =
                                        new CellRange(mSheet, colNo, rowNo,
                                                      colNo, rowNo);
                                link.setLinkSrc(range);
                                if (c.getType() == 1) {
                                    link.setDescription(c.getStringValue());
                                }
                                hlinkBlock.addHyperlink(link);
                            }

                            // Every string cell is registered here so that writeCELL can find its
                            // index through getSSTNo; this is why prepareToWrite must run before
                            // writeTo.
                            if (c.getType() == 1) {
                                mSST.addString(c.getStringValue());
                            }
                        }
                    }
                    // The column range is widened by each non-empty row, so the dimensions cover
                    // the union over all rows.
                    firstColNo = Math.min(firstColNo, first);
                    nextColNo = Math.max(nextColNo, last + 1);
                    mDIMENSIONS.setFirstColNo(firstColNo);
                    mDIMENSIONS.setNextColNo(nextColNo);
                } else {
                    // A row with no cells is dropped only if it has the default height and is
                    // visible; a hidden or resized empty row is kept so its ROW record still
                    // carries that information.
                    if (r.getHeight() == mSheet.getDefaultRowHeight() &&
                        !r.isHidden()) {
                        mRows.setElementAt(null, rowNo);
                    }
                }
            }
        }
        // For example, with rows 3 to 7 present, the extent is firstRowNo 3 and nextRowNo 8; an
        // empty sheet gets 0 and 0.
        int firstRowNo = getFirstRowNo();
        if (firstRowNo == -1) {
            firstRowNo = 0; // 空のシートの場合
        }
        int lastRowNo = getLastRowNo();
        int nextRowNo;
        if (lastRowNo == -1) {
            nextRowNo = 0; // 空のシートの場合
        } else {
            nextRowNo = lastRowNo + 1;
        }
        mDIMENSIONS.setFirstRowNo(firstRowNo);
        mDIMENSIONS.setNextRowNo(nextRowNo);
    }

    /**
     *　ROW及びCELLレコードを書き出す
     */
    public void writeTo(BIFFWriter out) throws IOException {
        if (mIsScalable)
            return;

        // Output order: the row range is set on the writer, then the DEFCOLWIDTH position, column
        // info, kept records, DIMENSIONS, and finally the row groups.
        out.setFirstRowNo(mDIMENSIONS.getFirstRowNo());
        out.setNextRowNo(mDIMENSIONS.getNextRowNo());

        out.setDEFCOLWIDTHPosition();
        mColInfo.writeTo(out);
        for (int i = 0; i < mBlocks.size(); i++) {
            BIFFBlock b = (BIFFBlock) mBlocks.elementAt(i);
            b.writeTo(out);
        }
        mDIMENSIONS.writeTo(out);
        writeRowAndCellRecords(out);
    }

    /**
     * @return mRows[]の最初の非nullのrow番号を返す。mRowsが空の場合は-1を返す
     */
    public int getFirstRowNo() {
        // Scans upward and returns the first non-null slot, or -1 if every slot is null.
        mRows.shrink();
        int numRows = mRows.size();
        if (numRows == 0) {
            return -1;
        }
        for (int i = 0; i < numRows; i++) {
            BRow r = (BRow) mRows.elementAt(i);
            if (r != null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return mRows[]の最後の非nullのrow番号を返す。mRowsが空の場合は-1を返す
     */    
    public int getLastRowNo() {
        // Returns the vector's size minus one after shrink; the slot at that index is not checked
        // here.
        mRows.shrink();
        int numRows = mRows.size();
        if (numRows == 0) {
            return -1;
        }
        return numRows - 1;

    }

    /**
     *　いくつのDBCELLが必要か
     */
    public int getNumDBCELL() {
        // The ceiling of the row span divided by 32. For example, rows 0 to 69 span 70 rows, so 70
        // / 32 = 2 with a remainder, giving 3; an empty sheet gives 0.
        int firstRowNo = getFirstRowNo();
        int lastRowNo = getLastRowNo();
        int numRows = lastRowNo - firstRowNo + 1;
        if (firstRowNo == -1 || numRows == 0)
            return 0;
        if ((numRows % 32) == 0) {
            return numRows / 32;
        } else {
            return numRows / 32 + 1;
        }
    }

    private void writeRowAndCellRecords(BIFFWriter out) throws
            IOException {
        int firstRowNo = getFirstRowNo();
        int lastRowNo = getLastRowNo();
        int numRows = lastRowNo - firstRowNo + 1;
        if (firstRowNo == -1 || numRows == 0) {
            return;
        }
        int numDBCELL = getNumDBCELL();
        // Group i covers firstRowNo + 32i through 31 rows later, clipped at lastRowNo. For
        // example, rows 5 to 70 give groups 5–36, 37–68 and 69–70.
        for (int i = 0; i < numDBCELL; i++) {
            int startRowNo = firstRowNo + i * 32;
            int endRowNo = startRowNo + 31;
            if (endRowNo > lastRowNo)
                endRowNo = lastRowNo;

            writeRowAndCellRecords(startRowNo, endRowNo, out);
        }
    }

    /**
     * Within one group, all ROW records are written first, then the cell records of each row in
     * order, then one DBCELL holding file offsets into both.
     */
    private void writeRowAndCellRecords(int startRowNo, int endRowNo,
                                        BIFFWriter out) throws
            IOException {
        boolean isFirstRow = true;
        DBCELL dbcell = new DBCELL();

        // ROWレコードを書く
        for (int i = startRowNo; i <= endRowNo; i++) {
            BRow r = (BRow) mRows.elementAt(i);
            if (r != null) {
                // 最初のROWレコードの場所を標識する
                if (isFirstRow) {
                    // The DBCELL gets the offset of the group's first ROW record and the offset
                    // right after it; null slots are skipped.
                    dbcell.setFirstRowStart(out.getFilePointer());
                }

                // ROWレコードを書く
                writeROW(i, r, out);

                if (isFirstRow) {
                    // 二番目のROWレコードの場所を標識する
                    dbcell.setSecondRowStart(out.getFilePointer());
                    isFirstRow = false;
                }
            }
        }

        // CELLレコードを書く
        for (int i = startRowNo; i <= endRowNo; i++) {
            BRow r = (BRow) mRows.elementAt(i);
            if (r != null) {
                // 最初のCELLのレコードの場所を標識する
                dbcell.addCellStart(out.getFilePointer());

                // CELLレコードを書く
                writeCELLs(i, r, out);
            }
        }

        // DBCELLレコードを書く
        out.addDBCELLPosition();
        // The writer is told this DBCELL's position just before the record is written.
        dbcell.writeTo(out);
    }

    private void writeROW(int rowNo, BRow r, BIFFWriter out) throws
            IOException {
        int firstColNo;
        int nextColNo;
        int first = r.getFirstColumnNo();
        int last = r.getLastColumnNo();
        if (first >= 0 && last >= 0) {
            firstColNo = first;
            nextColNo = last + 1;
        } else {
            firstColNo = 0;
            nextColNo = 0;
        }
        // Heights are converted back to twentieths and truncated by the cast; for example, 15.0
        // becomes 300. A row with no cells is written with column range 0 to 0.
        int defHeight = (int) (mSheet.getDefaultRowHeight() * 20.0f);
        int height = (int) (r.getHeight() * 20.0f);
        boolean isHidden = r.isHidden();
        ROW row = new ROW(rowNo, firstColNo, nextColNo, defHeight, height,
                          isHidden);
        row.writeTo(out);
    }

    private void writeCELLs(int rowNo, BRow r, BIFFWriter out) throws
            IOException {
        out.getFilePointer();

        int first = r.getFirstColumnNo();
        int last = r.getLastColumnNo();
        if (first == -1) {
            return;
        }
        // Pending runs are reset per row, so a merged run never spans two rows.
        mRK = null;
        mBLANK = null;

        for (int i = first; i <= last; i++) {
            Cell c = r.getCell(i);
            // A missing cell ends both pending runs, so every run covers only adjacent columns.
            if (c == null) {
                writeMULBLANK(out);
                writeMULRK(out);
            } else {
                writeCELL(c, rowNo, i, out);
            }
        }
        // Writes whatever run is still pending at the row's end.
        writeMULBLANK(out);
        writeMULRK(out);
    }

    private void writeCELL(Cell c, int rowNo, int colNo, BIFFWriter out) throws
            IOException {
        // The cell's style must be a BStyle. Every record that does not join a run first writes
        // out the pending runs, so records stay in column order.
        int xf = ((BStyle) c.getStyle()).getXFNo();
        int type = c.getType();
        switch (type) {
        case 4: {
            writeMULBLANK(out);
            writeMULRK(out);
            int btype = BOOLERR.TYPE_BOOLEAN;
            int val = c.getBooleanValue() ? BOOLERR.VAL_TRUE : BOOLERR.VAL_FALSE;
            BOOLERR bool = new BOOLERR(rowNo, colNo, xf, btype, val);
            bool.writeTo(out);
            break;
        }
        case 6:
        case 0: {
            double dval = c.getNumericValue();
            // An RK-encodable number joins the pending RK run after any pending blanks are
            // written; other numbers are written as a NUMBER record right away.
            if (RK.isRK(dval)) {
                writeMULBLANK(out);
                if (mRK == null) {
                    mRK = new RK();
                }
                mRK.add(rowNo, colNo, xf, dval);
            } else {
                writeMULBLANK(out);
                writeMULRK(out);

                NUMBER n = new NUMBER(rowNo, colNo, xf, dval);
                n.writeTo(out);
            }
            break;
        }
        case 1: {
            writeMULBLANK(out);
            writeMULRK(out);

            // Relies on prepareToWrite or prepareToWriteScalable having registered this string in
            // the SST.
            int sstNo = mSST.getSSTNo(c.getStringValue());
            LABELSST label = new LABELSST(rowNo, colNo, xf, sstNo);
            label.writeTo(out);
            break;
        }
        case 3:
            // A blank cell joins the pending BLANK run after any pending RK run is written; type
            // codes not listed in this switch write nothing.
            writeMULRK(out);
            if (mBLANK == null) {
                mBLANK = new BLANK();
            }
            mBLANK.add(rowNo, colNo, xf);
            break;
        case 5: {
            writeMULBLANK(out);
            writeMULRK(out);
            int btype = BOOLERR.TYPE_ERROR;
            int val = c.getErrorValue();
            BOOLERR err = new BOOLERR(rowNo, colNo, xf, btype, val);
            err.writeTo(out);
            break;
        }
        case 2: {
            writeMULBLANK(out);
            writeMULRK(out);

            FORMULA f = new FORMULA(rowNo, colNo, xf, (BFormula) c.getFormula());
            f.writeTo(out);
            break;
        }
        }
    }

    private void writeMULRK(BIFFWriter out) throws IOException {
        // Writing and then nulling the run ensures the same cells are never emitted twice.
        if (mRK != null) {
            mRK.writeTo(out);
            mRK = null;
        }
    }

    private void writeMULBLANK(BIFFWriter out) throws IOException {
        if (mBLANK != null) {
            mBLANK.writeTo(out);
            mBLANK = null;
        }
    }

    // below: for flush
    private int mNextPrepRow = -1;
    /**
     * mNextRow is the first row not yet written; mNextPrepRow is the first row not yet prepared.
     * Both stay -1 until the first flush finds a row.
     */
    private int mNextRow = -1;

    /**
     * Writes only whole 32-row groups up to endRowNo. For example, with mNextRow 0 and endRowNo
     * 70, rows 0 to 70 are prepared and the groups 0–31 and 32–63 are written. Rows 64 to 70 wait,
     * with mNextRow at 64 and mNextPrepRow at 71. It requires initScalable to have set
     * mBIFFSheetWriter.
     */
    public void flush(int endRowNo) {
        try {
            // フラッシュすべき行がない場合は何もせずリターンする
            if (mNextRow == -1) {
                mNextRow = getFirstRowNo();
                if (mNextRow == -1) {
                    return;
                }
                mNextPrepRow = mNextRow;
                // The first row is fixed only once, on the first flush that finds a row.
                mDIMENSIONS.setFirstRowNo(mNextRow);
            }

            prepareToWriteScalable(mNextPrepRow, endRowNo);
            mNextPrepRow = endRowNo + 1;
            writeRowAndCellRecordsScalable(endRowNo, mBIFFSheetWriter, false);

            // 毎回以下を呼び出す必要がある
            mBIFFSheetWriter.setDIMENSIONS(mDIMENSIONS);
        } catch (Exception e) {
            // Any exception, including one from writing, is logged and not passed to the caller.
            Logger.log(e);
        }
    }

    /**
     * Like flush, but it also writes the final partial group up to the last row.
     */
    public void flushAll() {
        try {
            // フラッシュすべき行がない場合は何もせずリターンする
            if (mNextRow == -1) {
                mNextRow = getFirstRowNo();
                if (mNextRow == -1) {
                    return;
                }
                mNextPrepRow = mNextRow;
                mDIMENSIONS.setFirstRowNo(mNextRow);
            }

            int endRowNo = getLastRowNo();

            // フラッシュすべき行がない場合は何もせずリターンする
            if (endRowNo == -1) {
                return;
            }

            // Skipped when earlier flushes already prepared every row through endRowNo.
            if (mNextPrepRow <= endRowNo)
                prepareToWriteScalable(mNextPrepRow, endRowNo);

            writeRowAndCellRecordsScalable(endRowNo, mBIFFSheetWriter,
                                           true);

            // 毎回以下を呼び出す必要がある
            mBIFFSheetWriter.setDIMENSIONS(mDIMENSIONS);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    private void writeRowAndCellRecordsScalable(int endRow,
                                                BIFFSheetWriter out,
                                                boolean writeAll) throws
            IOException {
        // Writes numRows / 32 full groups from mNextRow, advancing mNextRow by 32 for each.
        int numRows = endRow - mNextRow + 1;

        int startRow = mNextRow;
        int numDBCELL = numRows / 32;
        int i;
        for (i = 0; i < numDBCELL; i++) {
            writeRowAndCellRecords(mNextRow, mNextRow + 31, out);
            mNextRow += 32;
        }

        // Only flushAll writes the remaining rows as a shorter final group.
        if (writeAll) {
            if (mNextRow <= endRow) {
                writeRowAndCellRecords(mNextRow, endRow, out);
                mNextRow = endRow + 1;
            }
        }

        mDIMENSIONS.setNextRowNo(mNextRow);

        // 必要的でないからmRowsを連続的に削除
        for (i = startRow; i < mNextRow; i++) {
            mRows.set(i, null);
        }
    }

    public void prepareToWriteScalable(int startRow, int endRow) {
        HLINKBlock hlinkBlock = mSheet.getHyperlinkBlock();

        // Does the same registration and row pruning as prepareToWrite, but only for rows startRow
        // to endRow, and it widens the existing DIMENSIONS instead of resetting it.
        if (startRow > endRow)
            return;

        mRows.shrink();
        int numRows = mRows.size();
        if (endRow > (numRows - 1)) {
            // endRow is clipped to the last index, so a request past the end prepares only the
            // existing rows.
            endRow = (numRows - 1);
        }

        for (int rowNo = startRow; rowNo <= endRow; rowNo++) {
            BRow r = (BRow) mRows.elementAt(rowNo);
            if (r != null) {
                int first = r.getFirstColumnNo();
                int last = r.getLastColumnNo();
                if (first >= 0 && last >= 0) {
                    for (int colNo = first; colNo <= last; colNo++) {
                        Cell c = r.getCell(colNo);
                        if (c != null) {
                            BHyperlink link = ((BCell) c).getHyperlink();
                            if (link != null) {
                                CellRange range =
                                        new CellRange(mSheet, colNo, rowNo,
                                                      colNo, rowNo);
                                link.setLinkSrc(range);
                                if (c.getType() == 1) {
                                    link.setDescription(c.getStringValue());
                                }
                                hlinkBlock.addHyperlink(link);
                            }

                            if (c.getType() == 1) {
                                mSST.addString(c.getStringValue());
                            }
                        }
                    }

                    // widened over all rows, also across flushes
                    if (mDIMENSIONS.getNextColNo() == 0 || first < mDIMENSIONS.getFirstColNo())
                        mDIMENSIONS.setFirstColNo(first);
                    mDIMENSIONS.setNextColNo(Math.max(mDIMENSIONS.getNextColNo(), last + 1));
                } else {
                    if (r.getHeight() == mSheet.getDefaultRowHeight() &&
                        !r.isHidden()) {
                        mRows.setElementAt(null, rowNo);
                    }
                }
            }
        }

        // Set from the clipped endRow, so it never points past the last existing row + 1.
        mDIMENSIONS.setNextRowNo(endRow + 1);
    }

    /**
     * Logs every slot's height and cells at STATEMENT level, for debugging.
     */
    private void dumpRows() {
        for (int i = 0; i < mRows.size(); i++) {
            BRow r = (BRow) mRows.elementAt(i);
            if (r != null) {
                Logger.log(i + ": Row height=" + r.getHeight() + "pt.",
                           Logger.STATEMENT);
                dumpRow(r);
            } else {
                Logger.log(i + ": (null)", Logger.STATEMENT);
            }
        }
    }

    /**
     * Rows with no cells (first column -1) log nothing beyond the row line.
     */
    private void dumpRow(BRow r) {
        int first = r.getFirstColumnNo();
        int last = r.getLastColumnNo();
        if (first == -1) {
            return;
        }
        for (int i = first; i <= last; i++) {
            Cell c = r.getCell(i);
            if (c != null) {
                String type = getCellType(c);
                String val = getCellValue(c);
                Logger.log(" " + i + ":Cell type=" + type + " val=[" + val +
                           "]", Logger.STATEMENT);
            } else {
                Logger.log(" " + i + ":(null)", Logger.STATEMENT);
            }
        }
    }

    /**
     * Maps type codes to names; type 6 and any other code not listed show as "UNKNOWN".
     */
    private String getCellType(Cell c) {
        String typeStr = "UNKNOWN";
        int type = c.getType();
        switch (type) {
        case 3:
            typeStr = "BLANK";
            break;
        case 4:
            typeStr = "BOOLEAN";
            break;
        case 5:
            typeStr = "ERROR";
            break;
        case 2:
            typeStr = "FORMULA";
            break;
        case 0:
            typeStr = "NUMERIC";
            break;
        case 1:
            typeStr = "STRING";
            break;
        }
        return typeStr;
    }

    /**
     * Only numeric (type 0) and string (type 1) cells show their value; other types show a fixed
     * word.
     */
    private String getCellValue(Cell c) {
        String val = "UNKNOWN";
        int type = c.getType();
        switch (type) {
        case 3:
            val = "BLANK";
            break;
        case 4:
            val = "BOOLEAN";
            break;
        case 5:
            val = "ERROR";
            break;
        case 2:
            val = "FORMULA";
            break;
        case 0:
            val = "" + c.getNumericValue();
            break;
        case 1:
            val = c.getStringValue();
            break;
        }
        return val;
    }
}

/*
 * Keeps one NAME record either as a decoded sheet range or as its raw expression bytes, and writes
 * it back as a NAME record. The reading constructor turns a lone 3-D reference or area token into
 * a range and keeps the relative flags of its column fields. Setting a range by hand makes it
 * absolute and drops the raw expression from the output. prepareToWrite must run before writeTo so
 * that the EXTERNSHEET index matches the range's sheet.
 */
package oracle.xdo.excel.user.bimpl;

import java.io.IOException;

import oracle.xdo.common.io.LE;
import oracle.xdo.excel.user.CellRange;
import oracle.xdo.excel.user.Name;
import oracle.xdo.excel.user.Sheet;
import oracle.xdo.excel.user.biff.BIFFString;
import oracle.xdo.excel.user.biff.BIFFWriter;
import oracle.xdo.excel.user.biff.GlobalBlock;
import oracle.xdo.excel.user.biff.SST;

/**
 * A defined name (NAME record). A name that refers to one area of a sheet of this workbook has
 * a range; any other definition is kept as read and has no range.
 */
public class BName implements Name
{
  private int mOptions;
  private int mLocalSheetNo;
  private String mName;
  private CellRange mRange;
  private GlobalBlock mGlobal;
  /**
   * The parsed expression as read; it is written unchanged only while there is no range.
   */
  private byte[] mExp;
  private int mIxti;
  /**
   * Bits 0x4000 and 0x8000 of the first and last column fields, put back on write.
   */
  private int mFirstRel;
  private int mLastRel;

  /**
   * @param options the NAME option flags (0x20 built-in name, 0x01 hidden)
   * @param localSheetNo the 1-based sheet the name belongs to, 0 for the workbook
   */
  public BName(int options, int localSheetNo, String name, CellRange range, GlobalBlock global)
  {
    mOptions = options;
    mLocalSheetNo = localSheetNo;
    mName = name;
    mRange = range;
    mGlobal = global;
  }

  /** The NAME record whose data starts at pos. */
  public BName(byte[] data, int pos, int size, GlobalBlock global)
  {
    mGlobal = global;
    mOptions = LE.readUInt16(data, pos);
    int cch = LE.readUInt8(data, pos + 3);
    int cce = LE.readUInt16(data, pos + 4);
    mLocalSheetNo = LE.readUInt16(data, pos + 8);
    BIFFString name = new BIFFString(cch, data, pos + 14);
    mName = name.toString();
    int exp = pos + 14 + name.size();
    // Clamped to the bytes left in the record, and to 0 when the name already runs past the
    // record's end.
    mExp = new byte[Math.max(0, Math.min(cce, pos + size - exp))];
    System.arraycopy(data, exp, mExp, 0, mExp.length);
    int type = mExp.length > 0 ? mExp[0] & 0xFF : 0;
    // Only tokens 0x20 to 0x7F can become a range; any other expression leaves mRange null.
    if (type < 0x20 || type >= 0x80)
      return;
    BSheet sheet;
    // An 11-byte expression is exactly one ptgArea3d token, so a name with more tokens stays raw.
    if ((type & 0x1F) == 0x1B && mExp.length == 11 &&
        (sheet = global.getExternSheet(LE.readUInt16(mExp, 1))) != null) // ptgArea3d
    {
      int c1 = LE.readUInt16(mExp, 7);
      int c2 = LE.readUInt16(mExp, 9);
      // The column is the low byte, and a clear relative bit means absolute. Example: c1 = 0xC003
      // gives column 3 with both row and column relative, and mFirstRel 0xC000.
      mRange = new CellRange(sheet, c1 & 0xFF, LE.readUInt16(mExp, 3), c2 & 0xFF,
                             LE.readUInt16(mExp, 5));
      mFirstRel = c1 & 0xC000;
      mLastRel = c2 & 0xC000;
      mRange.setAbsolute((c1 & 0x4000) == 0, (c1 & 0x8000) == 0, (c2 & 0x4000) == 0,
                         (c2 & 0x8000) == 0);
    }
    else if ((type & 0x1F) == 0x1A && mExp.length == 7 &&
             (sheet = global.getExternSheet(LE.readUInt16(mExp, 1))) != null) // ptgRef3d
    {
      int c = LE.readUInt16(mExp, 5);
      int r = LE.readUInt16(mExp, 3);
      mRange = new CellRange(sheet, c & 0xFF, r, c & 0xFF, r);
      mFirstRel = c & 0xC000;
      mLastRel = c & 0xC000;
      mRange.setAbsolute((c & 0x4000) == 0, (c & 0x8000) == 0, (c & 0x4000) == 0,
                         (c & 0x8000) == 0);
    }
  }

  /** The 1-based number by which formulas refer to this name. */
  public int getIndex()
  {
    // Position in the workbook's name list plus one, so 0 when the name is not listed.
    return mGlobal.getNames().indexOf(this) + 1;
  }

  public String getName()
  {
    return mName;
  }

  public CellRange getRange()
  {
    return mRange;
  }

  public void setRange(CellRange range)
  {
    mRange = range;
    // A range set by hand is written with no relative flags.
    mFirstRel = 0;
    mLastRel = 0;
  }

  public void setRange(Sheet s, int firstCol, int firstRow, int lastCol, int lastRow)
  {
    mRange = new CellRange(s, firstCol, firstRow, lastCol, lastRow);
    mRange.setAbsolute(true, true, true, true);
    mFirstRel = 0;
    mLastRel = 0;
  }

  public void setRange(String sheetName, int firstCol, int firstRow, int lastCol, int lastRow)
  {
    setRange(mGlobal.getSheetNo(sheetName), firstCol, firstRow, lastCol, lastRow);
  }

  public void setRange(int sheetNo, int firstCol, int firstRow, int lastCol, int lastRow)
  {
    setRange(mGlobal.getSheet(sheetNo), firstCol, firstRow, lastCol, lastRow);
  }

  public String getRangeString()
  {
    return mRange == null ? null : mRange.toString();
  }

  public Sheet getSheet()
  {
    return mRange == null ? null : mRange.getSheet();
  }

  public int getSheetNo()
  {
    return mRange == null ? -1 : mGlobal.getSheets().indexOf(mRange.getSheet());
  }

  public int getFirstRowNo()
  {
    return mRange == null ? -1 : mRange.getFirstRowNo();
  }

  public int getFirstColNo()
  {
    return mRange == null ? -1 : mRange.getFirstColNo();
  }

  public int getLastRowNo()
  {
    return mRange == null ? -1 : mRange.getLastRowNo();
  }

  public int getLastColNo()
  {
    return mRange == null ? -1 : mRange.getLastColNo();
  }

  /** Finds (or adds) the EXTERNSHEET entry of the range's sheet; called before the link table is written. */
  public void prepareToWrite()
  {
    // writeTo uses mIxti as it stands, 0 or the last value found, when this was not called.
    if (mRange != null)
      mIxti = mGlobal.getExternSheetIndex((BSheet)mRange.getSheet());
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    byte[] exp = mExp;
    if (mRange != null)
    {
      // ptgArea3d; absolute references have no relative flags
      exp = new byte[11];
      // 0x3B is ptgArea3d (0x1B) in the 0x20 token class, the same kind the reader accepts.
      exp[0] = 0x3B;
      LE.writeUInt16(mIxti, exp, 1);
      LE.writeUInt16(mRange.getFirstRowNo(), exp, 3);
      LE.writeUInt16(mRange.getLastRowNo(), exp, 5);
      LE.writeUInt16(mRange.getFirstColNo() | mFirstRel, exp, 7);
      LE.writeUInt16(mRange.getLastColNo() | mLastRel, exp, 9);
    }
    byte[] name = SST.toUnicodeString(mName, false);
    // The first byte of the encoded name is left out; the rest starts at offset 14 and the
    // expression follows at 13 + name.length.
    byte[] d = new byte[14 + name.length - 1 + exp.length];
    LE.writeUInt16(mOptions, d, 0);
    // The name's length in characters, stored as one byte.
    d[3] = (byte)mName.length();
    LE.writeUInt16(exp.length, d, 4);
    LE.writeUInt16(mLocalSheetNo, d, 8);
    System.arraycopy(name, 1, d, 14, name.length - 1);
    System.arraycopy(exp, 0, d, 13 + name.length, exp.length);
    out.writeRecord(0x0018, d);
  }
}

package oracle.xdo.excel.user.biff;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.util.Hex;
import oracle.xdo.excel.common.ExcelProps;
import oracle.xdo.excel.user.bimpl.BName;
import oracle.xdo.excel.user.bimpl.BSheet;
import oracle.xdo.excel.user.bimpl.BStyle;

/**
 * The workbook globals of a BIFF8 workbook stream (BOF to EOF). The fonts, number formats, XFs,
 * sheets (BOUNDSHEET), the link table (SUPBOOK, EXTERNSHEET, NAME) and the shared strings are
 * kept as objects and written again; every other record is written back as read.
 */
public class GlobalBlock
{
  /**
   * Markers in mItems for the groups written from objects. writeTo compares them by identity, so
   * only these instances count.
   */
  private static final Integer FONTS = new Integer(1);
  private static final Integer FORMATS = new Integer(2);
  private static final Integer XFS = new Integer(3);
  private static final Integer BOUNDSHEETS = new Integer(4);
  private static final Integer LINKTABLE = new Integer(5);
  private static final Integer SSTBLOCK = new Integer(6);
  private static final Integer TABID = new Integer(7);

  /** The default palette, colors 8 to 63. */
  private static final int[] DEFAULT_PALETTE = {
    0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
    0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
    0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
    0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
    0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
    0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
    0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333 };

  private byte[] mData;
  private ExcelProps mProps;
  private Vector mItems = new Vector(); // UnknownBlock, or one of the markers above
  private Vector mFonts = new Vector(); // byte[] FONT data
  private Vector mFormats = new Vector(); // Object[] {Integer ifmt, String}
  private Vector mXFs = new Vector(); // byte[] XF data
  private Hashtable mXFIndex = new Hashtable();
  /**
   * A copy, so a PALETTE record changes only this workbook's colors.
   */
  private int[] mPalette = DEFAULT_PALETTE.clone();
  private BOUNDSHEETBlock mBOUNDSHEETs = new BOUNDSHEETBlock();
  private Vector mSheets = new Vector();
  private Vector mSupbooks = new Vector(); // byte[] SUPBOOK, EXTERNNAME, XCT, CRN records
  private int mInternalSupbook = -1; // number of this workbook's SUPBOOK
  /**
   * This is the place of that SUPBOOK in mSupbooks. It can differ from mInternalSupbook because
   * mSupbooks also holds EXTERNNAME, XCT and CRN records.
   */
  private int mInternalSupbookRecord = -1;
  private int mSupbookCount = 0;
  private Vector mXTIs = new Vector(); // Object[] {Integer supbook, first, last}: BSheet or Integer
  private Vector mNames = new Vector();
  private SST mSST = new SST();

  public GlobalBlock(byte[] workbookStream, ExcelProps props)
  {
    mData = workbookStream;
    mProps = props;
  }

  public byte[] getData()
  {
    return mData;
  }

  public ExcelProps getProps()
  {
    return mProps;
  }

  /**
   * A group's marker sits where its first record was, so the group is written back at that place
   * even when its records were scattered.
   */
  private void mark(Integer marker)
  {
    if (!mItems.contains(marker))
      mItems.addElement(marker);
  }

  public void parse()
  {
    Vector namePositions = new Vector();
    Vector xtis = new Vector();
    int pos = 0;
    int countryAt = -1;
    // Parsing stops before a record whose header or data would pass the end of the stream, and
    // right after EOF.
    while (pos + 4 <= mData.length)
    {
      int type = LE.readUInt16(mData, pos);
      int size = LE.readUInt16(mData, pos + 2);
      int d = pos + 4;
      int next = d + size;
      if (next > mData.length)
        break;
      switch (type)
      {
      case 0x0031: // FONT
        mark(FONTS);
        mFonts.addElement(copy(d, size));
        break;
      case 0x041E: // FORMAT
        mark(FORMATS);
        mFormats.addElement(new Object[] { new Integer(LE.readUInt16(mData, d)),
                                           new BIFFString(mData, d + 2, 16).toString() });
        break;
      case 0x00E0: // XF
        mark(XFS);
        addXFData(copy(d, size));
        break;
      case 0x0092: // PALETTE
        // At most 56 colors are taken, and the record itself is kept and written back as read.
        for (int i = 0; i < LE.readUInt16(mData, d) && i < 56; i++)
          mPalette[i] = ((mData[d + 2 + 4 * i] & 0xFF) << 16) | ((mData[d + 3 + 4 * i] & 0xFF) << 8) |
                        (mData[d + 4 + 4 * i] & 0xFF);
        mItems.addElement(new UnknownBlock(mData, pos, next - 1));
        break;
      case 0x0085: // BOUNDSHEET
        mark(BOUNDSHEETS);
        mBOUNDSHEETs.addBOUNDSHEET(new BOUNDSHEET(mData, d));
        break;
      case 0x008C: // COUNTRY
        mItems.addElement(new UnknownBlock(mData, pos, next - 1));
        // The index just after COUNTRY, where the link table goes if the stream has none.
        countryAt = mItems.size();
        break;
      case 0x01AE: // SUPBOOK
        // A 4-byte SUPBOOK with 0x0401 at data offset 2 is taken as this workbook's own.
        // writeLinkTable rewrites its sheet count.
        if (size == 4 && LE.readUInt16(mData, d + 2) == 0x0401)
        {
          mInternalSupbook = mSupbookCount;
          mInternalSupbookRecord = mSupbooks.size();
        }
        mSupbookCount++;
        // fall through
      case 0x0023: // EXTERNNAME
      case 0x0059: // XCT
      case 0x005A: // CRN
        mark(LINKTABLE);
        // All four types are kept whole, header included, in stream order.
        byte[] rec = new byte[4 + size];
        System.arraycopy(mData, pos, rec, 0, rec.length);
        mSupbooks.addElement(rec);
        break;
      case 0x0017: // EXTERNSHEET
        mark(LINKTABLE);
        // Each XTI is 6 bytes after a 2-byte count. The bound stops at the record's end when the
        // count claims more.
        for (int i = 0; i < LE.readUInt16(mData, d) && d + 8 + 6 * i <= next; i++)
          xtis.addElement(new int[] { LE.readUInt16(mData, d + 2 + 6 * i), LE.readUInt16(mData, d + 4 + 6 * i),
                                      LE.readUInt16(mData, d + 6 + 6 * i) });
        break;
      case 0x0018: // NAME
        mark(LINKTABLE);
        // Names are built only after the sheets and XTIs exist, since BName gets this block.
        namePositions.addElement(new int[] { d, size });
        break;
      case 0x00FC: // SST, and the CONTINUE records it runs into
        mark(SSTBLOCK);
        mSST = new SST(mData, pos, next - 1);
        // next is moved past the CONTINUE records so they are not read again as unknown records.
        while (next + 4 <= mData.length && LE.readUInt16(mData, next) == 0x003C)
        {
          int end = next + 4 + LE.readUInt16(mData, next + 2);
          mSST.addCONTINUE(mData, next, end - 1);
          next = end;
        }
        break;
      case 0x00FF: // EXTSST: made again with the SST
        break;
      case 0x013D: // TABID: one id for each sheet, made again
        mark(TABID);
        break;
      default:
        mItems.addElement(new UnknownBlock(mData, pos, next - 1));
      }
      pos = next;
      // EOF is kept as an unknown block like the others.
      if (type == 0x000A) // EOF
        break;
    }
    if (!mItems.contains(SSTBLOCK))
      mItems.insertElementAt(SSTBLOCK, mItems.size() - 1);
    if (!mItems.contains(LINKTABLE))
      mItems.insertElementAt(LINKTABLE, countryAt >= 0 ? countryAt : mItems.indexOf(BOUNDSHEETS) + 1);

    for (int i = 0; i < mBOUNDSHEETs.size(); i++)
      mSheets.addElement(new BSheet(mBOUNDSHEETs.getBOUNDSHEET(i), this));
    for (int i = 0; i < xtis.size(); i++)
    {
      int[] x = (int[])xtis.elementAt(i);
      // An XTI is tied to BSheet objects only when it names this workbook and both sheet numbers
      // exist. writeLinkTable then writes the sheet's current number; other XTIs keep their
      // numbers.
      boolean internal = x[0] == mInternalSupbook && x[1] < mSheets.size() && x[2] < mSheets.size();
      mXTIs.addElement(new Object[] { new Integer(x[0]), internal ? mSheets.elementAt(x[1]) : new Integer(x[1]),
                                      internal ? mSheets.elementAt(x[2]) : new Integer(x[2]) });
    }
    for (int i = 0; i < namePositions.size(); i++)
    {
      int[] p = (int[])namePositions.elementAt(i);
      mNames.addElement(new BName(mData, p[0], p[1], this));
    }
  }

  private byte[] copy(int pos, int size)
  {
    byte[] b = new byte[size];
    System.arraycopy(mData, pos, b, 0, size);
    return b;
  }

  // ---- sheets

  public Vector getSheets()
  {
    return mSheets;
  }

  public BSheet getSheet(int sheetNo)
  {
    return (BSheet)mSheets.elementAt(sheetNo);
  }

  public String getSheetName(int sheetNo)
  {
    return getSheet(sheetNo).getSheetName();
  }

  /** @return the number of the sheet named sheetName, -1 when there is none */
  public int getSheetNo(String sheetName)
  {
    for (int i = 0; i < mSheets.size(); i++)
      if (getSheetName(i).equals(sheetName))
        return i;
    return -1;
  }

  public BOUNDSHEETBlock getBOUNDSHEETBlock()
  {
    return mBOUNDSHEETs;
  }

  // ---- link table and names

  /** The sheet of EXTERNSHEET entry ixti when it is one sheet of this workbook, else null. */
  public BSheet getExternSheet(int ixti)
  {
    if (ixti >= mXTIs.size())
      return null;
    Object[] x = (Object[])mXTIs.elementAt(ixti);
    // Only an entry whose first and last sheet are the same internal sheet counts; sheet ranges
    // give null.
    return x[1] instanceof BSheet && x[1] == x[2] ? (BSheet)x[1] : null;
  }

  /** The EXTERNSHEET entry for sheet, which is added when there is none. */
  public int getExternSheetIndex(BSheet sheet)
  {
    for (int i = 0; i < mXTIs.size(); i++)
      if (getExternSheet(i) == sheet)
        return i;
    if (mInternalSupbook == -1)
    {
      // Built like the SUPBOOK the parse takes as internal, header included. Its sheet count is
      // filled in by writeLinkTable.
      byte[] rec = { (byte)0xAE, 0x01, 4, 0, 0, 0, 0x01, 0x04 };
      mInternalSupbook = mSupbookCount++;
      mInternalSupbookRecord = mSupbooks.size();
      mSupbooks.addElement(rec);
    }
    mXTIs.addElement(new Object[] { new Integer(mInternalSupbook), sheet, sheet });
    return mXTIs.size() - 1;
  }

  public void addName(BName name)
  {
    mNames.addElement(name);
  }

  public BName getName(int index)
  {
    return (BName)mNames.elementAt(index);
  }

  public int getNameCount()
  {
    return mNames.size();
  }

  public Vector getNames()
  {
    return mNames;
  }

  public void deleteName(int index)
  {
    mNames.removeElementAt(index);
  }

  public void deleteNames()
  {
    mNames.removeAllElements();
  }

  private void writeLinkTable(BIFFWriter out) throws IOException
  {
    // All names are prepared before any SUPBOOK or EXTERNSHEET record is written.
    for (int i = 0; i < mNames.size(); i++)
      getName(i).prepareToWrite();
    for (int i = 0; i < mSupbooks.size(); i++)
    {
      byte[] rec = (byte[])mSupbooks.elementAt(i);
      if (i == mInternalSupbookRecord)
        LE.writeUInt16(mSheets.size(), rec, 4);
      out.write(rec);
    }
    // No EXTERNSHEET record is written when there are no entries.
    if (mXTIs.size() > 0)
    {
      byte[] d = new byte[2 + 6 * mXTIs.size()];
      LE.writeUInt16(mXTIs.size(), d, 0);
      for (int i = 0; i < mXTIs.size(); i++)
      {
        Object[] x = (Object[])mXTIs.elementAt(i);
        LE.writeUInt16(((Integer)x[0]).intValue(), d, 2 + 6 * i);
        for (int j = 1; j <= 2; j++)
          LE.writeUInt16(x[j] instanceof BSheet ? mSheets.indexOf(x[j]) : ((Integer)x[j]).intValue(),
                         d, 2 + 6 * i + 2 * j);
      }
      out.writeRecord(0x0017, d);
    }
    for (int i = 0; i < mNames.size(); i++)
      getName(i).writeTo(out);
  }

  // ---- styles

  public BStyle getStyle(int xfNo)
  {
    return new BStyle(xfNo, this);
  }

  public byte[] getXFData(int xfNo)
  {
    return (byte[])mXFs.elementAt(xfNo);
  }

  private int addXFData(byte[] d)
  {
    mXFs.addElement(d);
    // XFs are keyed by a hex dump of their bytes. Duplicates read from the stream still get their
    // own numbers, and addXF returns the first of equal ones.
    String key = Hex.dump(d);
    if (!mXFIndex.containsKey(key))
      mXFIndex.put(key, new Integer(mXFs.size() - 1));
    return mXFs.size() - 1;
  }

  /** The number of an XF with data d; one is added when there is none. */
  public int addXF(byte[] d)
  {
    Integer no = (Integer)mXFIndex.get(Hex.dump(d));
    return no != null ? no.intValue() : addXFData(d);
  }

  /** The data of the font with index fontNo (there is no font 4). */
  public byte[] getFontData(int fontNo)
  {
    // Index 4 does not exist, so index 5 and up sit one lower in mFonts. For example, index 5 is
    // mFonts element 4.
    return (byte[])mFonts.elementAt(fontNo < 4 ? fontNo : fontNo - 1);
  }

  /** The index of a font with data d; one is added when there is none. */
  public int addFont(byte[] d)
  {
    int i = 0;
    while (i < mFonts.size() && !Hex.equals((byte[])mFonts.elementAt(i), d))
      i++;
    if (i == mFonts.size())
      mFonts.addElement(d);
    // The inverse of getFontData: element 4 gives index 5.
    return i < 4 ? i : i + 1;
  }

  /** The code of FORMAT record ifmt, null when there is none. */
  public String getFormatString(int ifmt)
  {
    for (int i = 0; i < mFormats.size(); i++)
    {
      Object[] f = (Object[])mFormats.elementAt(i);
      if (((Integer)f[0]).intValue() == ifmt)
        return (String)f[1];
    }
    return null;
  }

  /** The number of the format with code fmt; a FORMAT record is added when there is none. */
  public int addFormat(String fmt)
  {
    // General is format 0 and never gets a FORMAT record.
    if (fmt.equals("General"))
      return 0;
    // New numbers are 164, or one past the highest number read if that is larger.
    int max = 163;
    for (int i = 0; i < mFormats.size(); i++)
    {
      Object[] f = (Object[])mFormats.elementAt(i);
      if (f[1].equals(fmt))
        return ((Integer)f[0]).intValue();
      max = Math.max(max, ((Integer)f[0]).intValue());
    }
    mFormats.addElement(new Object[] { new Integer(max + 1), fmt });
    return max + 1;
  }

  /** The RGB of color index, -1 for the automatic colors. */
  public int getColor(int index)
  {
    // Indexes 64 and up give -1.
    if (index < 8)
      return DEFAULT_PALETTE[index];
    return index < 64 ? mPalette[index - 8] : -1;
  }

  /** The palette index (8-63) of the color nearest to rgb. */
  public int getClosestColor(int rgb)
  {
    // Squared RGB distance, with ties kept by the lower index. For example, with the default
    // palette 0xFE0000 is 1 from index 10.
    int best = 8;
    long bestDist = Long.MAX_VALUE;
    for (int i = 0; i < 56; i++)
    {
      int c = mPalette[i];
      long dr = ((c >> 16) & 0xFF) - ((rgb >> 16) & 0xFF);
      long dg = ((c >> 8) & 0xFF) - ((rgb >> 8) & 0xFF);
      long db = (c & 0xFF) - (rgb & 0xFF);
      long dist = dr * dr + dg * dg + db * db;
      if (dist < bestDist)
      {
        bestDist = dist;
        best = i + 8;
      }
    }
    return best;
  }

  // ---- strings

  public SST getSST()
  {
    return mSST;
  }

  /** Empties the string table; the cells give their strings again before it is written. */
  public void clearSST()
  {
    mSST.clear();
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    for (int i = 0; i < mItems.size(); i++)
    {
      Object item = mItems.elementAt(i);
      // Each group is written at its marker's place, so the stream's record order is kept.
      if (item == FONTS)
      {
        for (int j = 0; j < mFonts.size(); j++)
          out.writeRecord(0x0031, (byte[])mFonts.elementAt(j));
      }
      else if (item == FORMATS)
      {
        for (int j = 0; j < mFormats.size(); j++)
        {
          Object[] f = (Object[])mFormats.elementAt(j);
          byte[] s = SST.toUnicodeString((String)f[1], true);
          byte[] d = new byte[2 + s.length];
          LE.writeUInt16(((Integer)f[0]).intValue(), d, 0);
          System.arraycopy(s, 0, d, 2, s.length);
          out.writeRecord(0x041E, d);
        }
      }
      else if (item == XFS)
      {
        for (int j = 0; j < mXFs.size(); j++)
          out.writeRecord(0x00E0, (byte[])mXFs.elementAt(j));
      }
      else if (item == BOUNDSHEETS)
        mBOUNDSHEETs.writeTo(out);
      else if (item == LINKTABLE)
        writeLinkTable(out);
      else if (item == SSTBLOCK)
        mSST.writeTo(out);
      else if (item == TABID)
      {
        // Ids are remade as 1 to n in current sheet order.
        byte[] d = new byte[2 * mSheets.size()];
        for (int j = 0; j < mSheets.size(); j++)
          LE.writeUInt16(j + 1, d, 2 * j);
        out.writeRecord(0x013D, d);
      }
      else
        ((UnknownBlock)item).writeTo(out);
    }
  }
}

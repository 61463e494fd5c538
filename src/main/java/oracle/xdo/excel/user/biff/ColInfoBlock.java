package oracle.xdo.excel.user.biff;

import java.io.IOException;
import java.util.Vector;

import oracle.xdo.common.io.LE;

/**
 * The DEFCOLWIDTH record and the COLINFO records of a sheet: the default column width (in
 * characters) and the widths (1/256 of a character), styles and flags of column ranges.
 */
public class ColInfoBlock extends BIFFBlock
{
  /**
   * 8 characters until a DEFCOLWIDTH record is read.
   */
  private int mDefColWidth = 8;
  private Vector mColInfos = new Vector(); // byte[12] COLINFO data

  public void setDEFCOLWIDTH(byte[] data, int pos)
  {
    mDefColWidth = LE.readUInt16(data, pos);
  }

  public void addCOLINFO(byte[] data, int pos)
  {
    byte[] d = new byte[12];
    System.arraycopy(data, pos, d, 0, 12);
    mColInfos.addElement(d);
  }

  /** The width of column colNo in 1/256 of a character. */
  public int getColumnWidth(int colNo)
  {
    byte[] d = find(colNo);
    // Without a COLINFO range this is the default width in characters times 256, so 8 gives 2048.
    return d == null ? mDefColWidth * 256 : LE.readUInt16(d, 4);
  }

  /** Sets the width of column colNo; a COLINFO range holding it is split around it. */
  public void setColumnWidth(int colNo, int width)
  {
    byte[] d = find(colNo);
    byte[] c;
    if (d == null)
    {
      // A new range has zero in every field except the ones set here and below.
      c = new byte[12];
      LE.writeUInt16(0x000F, c, 6);
      LE.writeUInt16(0x0002, c, 10);
    }
    else
    {
      // The old range is replaced by the columns on either side of colNo plus a range for colNo
      // alone. For example, 2-6 with colNo 4 becomes 2-3, 5-6 and 4-4.
      mColInfos.removeElement(d);
      int first = LE.readUInt16(d, 0);
      int last = LE.readUInt16(d, 2);
      if (first < colNo)
        mColInfos.addElement(range(d, first, colNo - 1));
      if (colNo < last)
        mColInfos.addElement(range(d, colNo + 1, last));
      // Fields other than the columns and width are taken from the range that held colNo.
      c = d.clone();
    }
    LE.writeUInt16(colNo, c, 0);
    LE.writeUInt16(colNo, c, 2);
    LE.writeUInt16(width, c, 4);
    mColInfos.addElement(c);
  }

  private static byte[] range(byte[] d, int first, int last)
  {
    byte[] c = d.clone();
    LE.writeUInt16(first, c, 0);
    LE.writeUInt16(last, c, 2);
    return c;
  }

  private byte[] find(int colNo)
  {
    for (int i = 0; i < mColInfos.size(); i++)
    {
      byte[] d = (byte[])mColInfos.elementAt(i);
      // Ranges are inclusive at both ends, and the first match wins.
      if (LE.readUInt16(d, 0) <= colNo && colNo <= LE.readUInt16(d, 2))
        return d;
    }
    return null;
  }

  public Object clone()
  {
    ColInfoBlock c = (ColInfoBlock)super.clone();
    // The arrays are copied so that width edits on the clone leave this block unchanged.
    c.mColInfos = new Vector();
    for (int i = 0; i < mColInfos.size(); i++)
      c.mColInfos.addElement(((byte[])mColInfos.elementAt(i)).clone());
    return c;
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    byte[] def = new byte[2];
    LE.writeUInt16(mDefColWidth, def, 0);
    out.writeRecord(0x0055, def);
    // COLINFO records go in column order
    Vector sorted = new Vector(mColInfos);
    sorted.sort((a, b) -> LE.readUInt16((byte[])a, 0) - LE.readUInt16((byte[])b, 0));
    for (int i = 0; i < sorted.size(); i++)
      out.writeRecord(0x007D, (byte[])sorted.elementAt(i));
  }
}

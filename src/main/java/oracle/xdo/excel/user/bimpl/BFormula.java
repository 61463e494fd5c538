package oracle.xdo.excel.user.bimpl;

import java.util.Vector;

import oracle.xdo.common.io.LE;
import oracle.xdo.common.log.Logger;
import oracle.xdo.excel.user.Formula;
import oracle.xdo.excel.user.biff.GlobalBlock;

/**
 * The formula of a BIFF cell: its parsed expression (the BIFF8 token count cce, the cce bytes of
 * tokens and any extra data of array tokens), the 8 bytes of its cached result, its option flags
 * and, for a string result, the text of the STRING record.
 */
public class BFormula implements Formula, Cloneable
{
  /**
   * The expression starts as a count of 0 with no tokens.
   */
  private byte[] mExp = new byte[2];
  private byte[] mResult = new byte[8];
  private int mFlags = 0;
  private String mResultString = null;
  private GlobalBlock mGlobal = null;

  public BFormula()
  {
  }

  public void setParsedExpression(byte[] data, int off, int len)
  {
    mExp = new byte[len];
    System.arraycopy(data, off, mExp, 0, len);
  }

  public byte[] getParsedExpression()
  {
    return mExp;
  }

  public void setResultBytes(byte[] data, int off, int len)
  {
    // len bytes go into the fixed 8-byte result; more than 8 throws.
    System.arraycopy(data, off, mResult, 0, len);
  }

  public byte[] getResultBytes()
  {
    return mResult;
  }

  public void setOptionFlags(int flags)
  {
    mFlags = flags;
  }

  public int getOptionFlags()
  {
    return mFlags;
  }

  public boolean isPartOfSharedFormula()
  {
    return (mFlags & 0x0008) != 0;
  }

  public void setResultString(String s)
  {
    mResultString = s;
  }

  public String getResultString()
  {
    return mResultString;
  }

  /** The workbook the references to sheets and names go to. */
  void setGlobal(GlobalBlock global)
  {
    mGlobal = global;
  }

  /** The number of the sheet of EXTERNSHEET entry ixti, -1 when it is no one sheet of this workbook. */
  public int getExternSheetNo(int ixti)
  {
    // Returns -1 when no workbook is set or when the entry has no sheet.
    BSheet s = mGlobal == null ? null : mGlobal.getExternSheet(ixti);
    return s == null ? -1 : s.getSheetNo();
  }

  /** The text of the defined name with the 1-based number index, null when there is none. */
  public String getNameText(int index)
  {
    // index is 1-based, as in ptgName, so index - 1 gives the position in the workbook's name
    // list.
    return mGlobal == null || index < 1 || index > mGlobal.getNameCount() ? null
      : mGlobal.getName(index - 1).getName();
  }

  /** Whether the cached result is a string (it follows in a STRING record). */
  public boolean hasStringResult()
  {
    // A string result has 0 in byte 0 and 0xFF in bytes 6 and 7.
    return mResult[0] == 0 && mResult[6] == (byte)0xFF && mResult[7] == (byte)0xFF;
  }

  /** A tokenizer over the tokens (cce bytes after the count). */
  private FormulaTokenizer tokens()
  {
    // The token bytes are capped both by cce and by the bytes mExp holds. Array data after the
    // tokens is not read and stays in mExp.
    byte[] rgce = new byte[Math.min(LE.readUInt16(mExp, 0), mExp.length - 2)];
    System.arraycopy(mExp, 2, rgce, 0, rgce.length);
    return new FormulaTokenizer(rgce);
  }

  public void changeAddress(int changeColumnBy, int changeRowBy)
  {
    FormulaTokenizer t = tokens();
    // Each token is written back in place from offset 2 at its own length, so the layout of mExp
    // never changes.
    int pos = 2;
    while (t.hasMoreTokens())
    {
      byte[] b = t.nextToken().getBytes();
      // Only types 0x20..0x7F are handled. In the 3d tokens the ixti fills bytes 1-2, so the row
      // starts at 3.
      if ((b[0] & 0xFF) >= 0x20 && (b[0] & 0xFF) < 0x80)
      {
        switch (b[0] & 0x1F)
        {
        case 0x04: // ptgRef
          move(b, 1, 3, changeColumnBy, changeRowBy);
          break;
        case 0x05: // ptgArea
          move(b, 1, 5, changeColumnBy, changeRowBy);
          move(b, 3, 7, changeColumnBy, changeRowBy);
          break;
        case 0x1A: // ptgRef3d
          move(b, 3, 5, changeColumnBy, changeRowBy);
          break;
        case 0x1B: // ptgArea3d
          move(b, 3, 7, changeColumnBy, changeRowBy);
          move(b, 5, 9, changeColumnBy, changeRowBy);
          break;
        }
      }
      System.arraycopy(b, 0, mExp, pos, b.length);
      pos += b.length;
    }
  }

  /** Moves a row field and a column field when their relative flags (in the column) are set. */
  private static void move(byte[] b, int rowOff, int colOff, int dc, int dr)
  {
    int c = LE.readUInt16(b, colOff);
    if ((c & 0x8000) != 0)
      LE.writeUInt16((LE.readUInt16(b, rowOff) + dr) & 0xFFFF, b, rowOff);
    if ((c & 0x4000) != 0)
      LE.writeUInt16((c & 0xFF00) | ((c + dc) & 0xFF), b, colOff);
  }

  public void changeNames(Vector oldNames, Vector newNames)
  {
    // Names are paired by position, and the names beyond the shorter list are ignored. A
    // difference in length is only logged.
    int num = Math.min(oldNames.size(), newNames.size());
    if (oldNames.size() != newNames.size())
      Logger.log(this, "Number of names are different", Logger.ERROR);
    FormulaTokenizer t = tokens();
    int pos = 2;
    while (t.hasMoreTokens())
    {
      byte[] b = t.nextToken().getBytes();
      int type = b[0] & 0xFF;
      if (type >= 0x20 && type < 0x80 && (type & 0x1F) == 0x03) // ptgName
      {
        int index = LE.readUInt16(b, 1);
        for (int i = 0; i < num; i++)
        {
          BName o = (BName)oldNames.elementAt(i);
          BName n = (BName)newNames.elementAt(i);
          // The first old name with the token's index decides the new index.
          if (o != null && n != null && o.getIndex() == index)
          {
            LE.writeUInt16(n.getIndex(), b, 1);
            break;
          }
        }
        // Only ptgName tokens are copied back; the other tokens are already in mExp as they are.
        // pos still advances past every token.
        System.arraycopy(b, 0, mExp, pos, b.length);
      }
      pos += b.length;
    }
  }

  public Object clone()
  {
    try
    {
      BFormula f = (BFormula)super.clone();
      // The arrays are copied so edits to the clone leave this formula alone. The result string
      // and the workbook are shared.
      f.mExp = mExp.clone();
      f.mResult = mResult.clone();
      return f;
    }
    catch (CloneNotSupportedException e)
    {
      return null;
    }
  }
}

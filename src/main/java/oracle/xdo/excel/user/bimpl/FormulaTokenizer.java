package oracle.xdo.excel.user.bimpl;

import oracle.xdo.common.io.LE;

/**
 * Splits a BIFF8 parsed formula (rgce) into its tokens. An unknown token ends the formula: it
 * and the rest are returned as one token.
 */
public class FormulaTokenizer
{
  private byte[] mData;
  private int mPos;

  public FormulaTokenizer(byte[] data)
  {
    mData = data;
  }

  public boolean hasMoreTokens()
  {
    return mPos < mData.length;
  }

  public FormulaToken nextToken()
  {
    int len = tokenLength(mPos);
    // An unknown type (length 0), or a length running past the end, takes all remaining bytes as
    // one token, so mPos always reaches the end. Call only while hasMoreTokens is true.
    if (len <= 0 || mPos + len > mData.length)
      len = mData.length - mPos;
    FormulaToken t = new FormulaToken(mData, mPos, len);
    mPos += len;
    return t;
  }

  /** The byte length of the token at pos, 0 when its type is unknown. */
  private int tokenLength(int pos)
  {
    int ptg = mData[pos] & 0xFF;
    if (ptg >= 0x03 && ptg <= 0x16)
      return 1; // operators, parentheses, missing argument
    switch (ptg)
    {
    case 0x01: // ptgExp
    case 0x02: // ptgTbl
      return 5;
    case 0x17: // ptgStr: length, flags, characters
      {
        int cch = mData[pos + 1] & 0xFF;
        // Bit 0 of the flags marks 2-byte characters. With cch 5 the token is 3 + 10 = 13 bytes
        // when the bit is set, and 3 + 5 = 8 when it is clear.
        return 3 + ((mData[pos + 2] & 0x01) != 0 ? 2 * cch : cch);
      }
    case 0x18: // ptgElf etc.: a sub type and its operand
      return 5;
    case 0x19: // ptgAttr
      {
        int grbit = mData[pos + 1] & 0xFF;
        if ((grbit & 0x04) != 0) // choose: offset table
          return 4 + 2 * (LE.readUInt16(mData, pos + 2) + 1);
        return 4;
      }
    case 0x1C: // ptgErr
    case 0x1D: // ptgBool
      return 2;
    case 0x1E: // ptgInt
      return 3;
    case 0x1F: // ptgNum
      return 9;
    default:
      break;
    }
    // Operand tokens from 0x20 to 0x7F come in three classes that share the low 5 bits.
    if (ptg < 0x20 || ptg > 0x7F)
      return 0;
    // Folds every class onto its 0x20-0x3F code: 0x44 and 0x64 both become 0x24.
    switch ((ptg & 0x1F) | 0x20)
    {
    case 0x20: // ptgArray
      return 8;
    case 0x21: // ptgFunc
      return 3;
    case 0x22: // ptgFuncVar
      return 4;
    case 0x23: // ptgName
    case 0x24: // ptgRef
    case 0x2A: // ptgRefErr
    case 0x2C: // ptgRefN
      return 5;
    case 0x25: // ptgArea
    case 0x2B: // ptgAreaErr
    case 0x2D: // ptgAreaN
      return 9;
    case 0x26: // ptgMemArea
    case 0x27: // ptgMemErr
    case 0x28: // ptgMemNoMem
      return 7;
    case 0x29: // ptgMemFunc
      return 3;
    case 0x39: // ptgNameX
    case 0x3A: // ptgRef3d
    case 0x3C: // ptgRefErr3d
      return 7;
    case 0x3B: // ptgArea3d
    case 0x3D: // ptgAreaErr3d
      return 11;
    default:
      return 0;
    }
  }
}

package oracle.xdo.excel.user.biff;

import java.io.IOException;

import oracle.xdo.common.io.LE;
import oracle.xdo.excel.user.bimpl.BFormula;

/**
 * A FORMULA record: the cell, its cached result and its parsed expression; a string result
 * follows in a STRING record.
 */
public class FORMULA
{
  private int mRowNo;
  private int mColNo;
  private int mXF;
  private BFormula mFormula;

  public FORMULA(int rowNo, int colNo, int xf, BFormula formula)
  {
    mRowNo = rowNo;
    mColNo = colNo;
    mXF = xf;
    mFormula = formula;
  }

  public void writeTo(BIFFWriter out) throws IOException
  {
    byte[] exp = mFormula.getParsedExpression();
    // The 20 fixed bytes are the cell (6), the result (8), the option flags (2) and 4 zero bytes,
    // followed by the expression.
    byte[] d = new byte[20 + exp.length];
    LE.writeUInt16(mRowNo, d, 0);
    LE.writeUInt16(mColNo, d, 2);
    LE.writeUInt16(mXF, d, 4);
    // getResultBytes must give at least 8 bytes.
    System.arraycopy(mFormula.getResultBytes(), 0, d, 6, 8);
    // the expression is written whole (no longer shared); it is calculated again on load
    LE.writeUInt16((mFormula.getOptionFlags() & ~0x0008) | 0x0002, d, 14);
    System.arraycopy(exp, 0, d, 20, exp.length);
    out.writeRecord(0x0006, d);

    if (mFormula.hasStringResult())
    {
      // With a string result but no string, an empty STRING record is still written after the
      // FORMULA.
      String s = mFormula.getResultString() == null ? "" : mFormula.getResultString();
      out.writeRecord(0x0207, SST.toUnicodeString(s, true));
    }
  }
}

package oracle.xdo.excel.user.biff;

import java.util.Vector;

import oracle.xdo.common.io.LE;
import oracle.xdo.excel.user.bimpl.BFormula;
import oracle.xdo.excel.user.bimpl.FormulaToken;
import oracle.xdo.excel.user.bimpl.FormulaTokenizer;

/**
 * The SHAREDFMLA records of a sheet. A cell formula that only points (ptgExp) at a shared
 * formula is given the shared expression with its relative references (ptgRefN, ptgAreaN)
 * made into plain references from that cell.
 */
public class SharedFormulas
{
  private Vector mFormulas = new Vector(); // Object[] {int[] {r1, r2, c1, c2}, byte[] rgce}

  public void add(byte[] data, int pos, int size)
  {
    // The fixed part of SHAREDFMLA is 10 bytes: the range in the first 6, cce at 8 and the tokens
    // from 10. A shorter record is skipped.
    if (size < 10)
      return;
    int[] range = { LE.readUInt16(data, pos), LE.readUInt16(data, pos + 2),
                    LE.readUInt8(data, pos + 4), LE.readUInt8(data, pos + 5) };
    // cce is cut to the bytes the record holds, so a count that runs past its end copies only what
    // is there.
    int cce = Math.min(LE.readUInt16(data, pos + 8), size - 10);
    byte[] rgce = new byte[cce];
    System.arraycopy(data, pos + 10, rgce, 0, cce);
    mFormulas.addElement(new Object[] { range, rgce });
  }

  public void convertFormula(BFormula f, int row, int col)
  {
    byte[] exp = f.getParsedExpression();
    // The expression must be 7 bytes: cce (2), then ptgExp (1), then the row and column (2 each)
    // of the shared formula's first cell. Any other formula is left as it is.
    if (exp.length < 7 || exp[2] != 0x01) // cce, then ptgExp
      return;
    int baseRow = LE.readUInt16(exp, 3);
    int baseCol = LE.readUInt16(exp, 5);
    for (int i = 0; i < mFormulas.size(); i++)
    {
      Object[] sf = (Object[])mFormulas.elementAt(i);
      int[] r = (int[])sf[0];
      // The shared formula is found by the first row and first column of its range alone.
      if (r[0] == baseRow && r[2] == baseCol)
      {
        byte[] rgce = convert((byte[])sf[1], row, col);
        f.setParsedExpression(rgce, 0, rgce.length);
        // The shared flag that isPartOfSharedFormula tests is cleared because the expression now
        // belongs to this cell.
        f.setOptionFlags(f.getOptionFlags() & ~0x0008);
        return;
      }
    }
  }

  private static byte[] convert(byte[] rgce, int row, int col)
  {
    FormulaTokenizer t = new FormulaTokenizer(rgce);
    // Each token is copied back with its size unchanged, so out is cce followed by exactly
    // rgce.length token bytes.
    byte[] out = new byte[2 + rgce.length];
    LE.writeUInt16(rgce.length, out, 0);
    int pos = 2;
    while (t.hasMoreTokens())
    {
      byte[] b = t.nextToken().getBytes();
      int base = b[0] & 0x1F;
      // b[0] is signed, so only types 0x20..0x7F pass. The class bits (0x60) are kept and the base
      // changes from 0x0C to 0x04 or from 0x0D to 0x05. For example, 0x2C becomes 0x24.
      if (b[0] >= 0x20 && (base == 0x0C || base == 0x0D))
      {
        b[0] = (byte)((b[0] & 0x60) | (base == 0x0C ? 0x04 : 0x05));
        if (base == 0x0C)
          move(b, 1, 3, row, col);
        else
        {
          move(b, 1, 5, row, col);
          move(b, 3, 7, row, col);
        }
      }
      System.arraycopy(b, 0, out, pos, b.length);
      pos += b.length;
    }
    return out;
  }

  /** Turns the relative offsets of a row field and a column field into cell numbers. */
  private static void move(byte[] b, int rowOff, int colOff, int row, int col)
  {
    int c = LE.readUInt16(b, colOff);
    int r = LE.readUInt16(b, rowOff);
    if ((c & 0x8000) != 0)
      r = (row + (short)r) & 0xFFFF;
    int cc = c & 0xFF;
    if ((c & 0x4000) != 0)
      cc = (col + (byte)cc) & 0xFF;
    LE.writeUInt16(r, b, rowOff);
    LE.writeUInt16((c & 0xFF00) | cc, b, colOff);
  }
}

package oracle.xdo.excel.user.bimpl;

/**
 * One token (ptg) of a BIFF8 parsed formula: its type byte and operand bytes.
 */
public class FormulaToken
{
  private byte[] mBytes;

  public FormulaToken(byte[] data, int offset, int length)
  {
    // The bytes are copied, so later changes to the source array do not reach the token.
    mBytes = new byte[length];
    System.arraycopy(data, offset, mBytes, 0, length);
  }

  public byte[] getBytes()
  {
    return mBytes;
  }
}

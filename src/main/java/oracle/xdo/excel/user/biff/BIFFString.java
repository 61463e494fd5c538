package oracle.xdo.excel.user.biff;

/**
 * A BIFF8 unicode string of the workbook model; the reading is that of
 * oracle.xdo.excel.biff.BIFFString.
 */
public class BIFFString extends oracle.xdo.excel.biff.BIFFString
{
  /**
   * The string at offset, whose character count takes strLenSize bits (8 or 16).
   */
  public BIFFString(byte[] data, int offset, int strLenSize)
  {
    // strLenSize is 8 or 16, the bits of the character count.
    super(data, offset, strLenSize);
  }

  /**
   * The string of len characters whose option flags are at offset.
   */
  public BIFFString(int len, byte[] data, int offset)
  {
    // The count is given apart, for records that store it away from the flags.
    super(len, data, offset);
  }
}
